// Console example that does the host IDE's part: the screen manager of one window, a line for
// each active screen and UI state, and typed commands turned into what the shown screen offers.
package com.intellij.ml.llm.activation.example

import com.intellij.ml.llm.activation.presentation.AiaActivationScreenManager
import com.intellij.ml.llm.activation.presentation.AiaScreen
import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.navigation.AiaNavDestination
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingUi
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseMissingIntent
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent
import com.intellij.ml.llm.activation.presentation.vm.JbaUserLoginIntent
import com.intellij.ml.llm.activation.presentation.vm.LinkPaymentMethodIntent
import com.intellij.ml.llm.activation.presentation.vm.components.AiaWidgetUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagIntent
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModel
import com.intellij.ml.llm.activation.presentation.vm.util.isEnabledAndVisible
import com.intellij.ml.llm.activation.stubs.StubWindowFocusEventSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The screen manager and the focus command both use this id, so they refer to the same window.
 */
private const val WINDOW_ID = "main"

fun main() {
  // With a SupervisorJob, a failing printer coroutine does not cancel the screen collector or the
  // other printers.
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val screenManager = AiaActivationScreenManager.create(WINDOW_ID, scope)
  // The printer for the current screen; only the screen collector replaces it.
  var uiPrinting: Job? = null
  scope.launch {
    screenManager.activeScreenFlow.collect { screen ->
      println("screen: ${screen::class.simpleName}")
      // Stops the previous screen's printers before the new screen's lines start, so the two
      // screens' states never interleave.
      uiPrinting?.cancel()
      uiPrinting = launch {
        // A screen without a view model prints only its name; the job is still set and finishes at
        // once.
        if (screen !is AiaScreen.WithViewModel<*>) return@launch
        launch { screen.viewModel.uiState.collect { println("ui: $it") } }
        // Only the login and pre-flight check screens carry an AI flag, printed as a second stream
        // with its own prefix.
        aiFlagOf(screen)?.let { aiFlag -> launch { aiFlag.uiState.collect { println("ui: AI flag $it") } } }
      }
    }
  }
  // readLine gives null at end of input, which ends the sequence, so end of input acts like quit.
  for (line in generateSequence(::readLine)) {
    // Example: "activate  L1" gives ["activate", "L1"], and an empty line gives [""], so words[0]
    // always exists.
    val words = line.trim().split(Regex("\\s+"))
    // Checked before any screen, so quit works everywhere.
    if (words[0] == "quit") break
    // An empty line counts as done. Focus always does. goto is done only when the second word
    // exactly matches a destination name, otherwise it is reported. Anything else goes to the
    // shown screen.
    val isDone = when (words[0]) {
      "" -> true
      "focus" -> (WindowFocusEventSource.getInstance() as StubWindowFocusEventSource).fire(WindowId(WINDOW_ID)).let { true }
      "goto" -> AiaNavDestination.entries.firstOrNull { it.name == words.getOrNull(1) }?.let { screenManager.navigateTo(it) } != null
      else -> offer(screenManager.activeScreenFlow.value, words[0], words.getOrNull(1))
    }
    if (!isDone) println("not offered here: $line")
  }
  // Cancels the collector and every printer under the scope, so main can return.
  scope.cancel()
}

/**
 * Gives null for every screen except login and pre-flight check, so verify and howto are offered
 * only on those two.
 */
private fun aiFlagOf(screen: AiaScreen): IdeLicenseAiFlagViewModel? = when (screen) {
  is AiaScreen.JbaUserLogin -> screen.viewModel.aiFlagViewModel
  is AiaScreen.PreFlightCheck -> screen.viewModel.aiFlagViewModel
  else -> null
}

/** Runs what the shown screen offers for the command; false when it offers nothing for it. */
private fun offer(screen: AiaScreen, command: String, argument: String?): Boolean {
  // verify and howto are handled before the per-screen table, on any screen that has an AI flag.
  val aiFlag = aiFlagOf(screen)
  when (command) {
    "verify" -> return aiFlag?.emitIntent(IdeLicenseAiFlagIntent.Refresh) != null
    "howto" -> return aiFlag?.emitIntent(IdeLicenseAiFlagIntent.ShowHowToEnable) != null
  }
  // Builds the action without running it, so one table decides both whether the command is offered
  // and what it does.
  val action: (() -> Unit)? = when (screen) {
    is AiaScreen.JbaUserLogin -> when (command) {
      "login" -> { { screen.viewModel.emitIntent(JbaUserLoginIntent.LogIn(argument)) } }
      "token" -> { { screen.viewModel.emitIntent(JbaUserLoginIntent.LogInManualToken) } }
      else -> null
    }
    is AiaScreen.AipLicenseMissing -> {
      // The command is judged against this one snapshot, not against a later state.
      val ui = screen.viewModel.uiState.value
      // Null unless attention is needed; manage and link are offered only for their own notice
      // type.
      val notice = ui.attentionNeeded?.attentionNotice
      when (command) {
        "refresh" -> ui.refreshLink.offered()
        "trial" -> ui.trialButton.offered()
        "cancel" -> (ui.currentRequestState as? AipLicenseRequestUi.ReqInProgress)?.cancelAction?.offered()
        "purchase" -> ui.purchaseButton.offered()
        "org" -> { { screen.viewModel.emitIntent(AipLicenseMissingIntent.IntentDetailsPurchasingInOrganization) } }
        "ack" -> ui.aifAgreementButtonUI.offered()
        "manage" -> (notice as? AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted)?.openJbaInBrowserAction?.offered()
        "link" -> (notice as? AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod)?.linkPaymentMethodAction?.offered()
        else -> null
      }
    }
    is AiaScreen.AipLicensePicker -> {
      // One snapshot of the picker, as for the missing-license screen.
      val ui = screen.viewModel.uiState.value
      when (command) {
        "activate" -> argument?.let { ui.activateButton.bind(AipLicensePickerIntent.IntentActivateLicense(it)).offered() }
        "close" -> ui.closeLink.offered()
        "refresh" -> ui.refreshLink.offered()
        "purchase" -> ui.purchaseButton.offered()
        "manage" -> ui.manageAccountLink.offered()
        else -> null
      }
    }
    is AiaScreen.AipLicenseAgreement -> when (val ui = screen.viewModel.uiState.value) {
      is AipLicenseAgreementUi.PleaseAccept -> if (command == "accept") ui.onAccept else null
      is AipLicenseAgreementUi.LoadFailure -> if (command == "retry") ui.onRetry else null
      is AipLicenseAgreementUi.PleaseAskAdmin -> if (command == "retry") ui.onRefresh else null
      is AipLicenseAgreementUi.PleaseAcceptInBrowser -> if (command == "retry") ui.onRefresh else null
      // While the agreement loads, no command is offered.
      AipLicenseAgreementUi.Loading -> null
    }
    is AiaScreen.ActivationPending -> (screen.viewModel.uiState.value as? ActivationPendingUi.FailureWithRetry)?.onRetry?.takeIf { command == "retry" }
    is AiaScreen.LinkPaymentMethod -> when (command) {
      "request" -> LinkPaymentMethodIntent.IntentPerformRequest
      "link" -> LinkPaymentMethodIntent.IntentLinkPaymentMethod
      "purchase" -> LinkPaymentMethodIntent.IntentPurchase
      else -> null
    }?.let { intent -> { screen.viewModel.emitIntent(intent) } }
    else -> null
  }
  // Runs only after the whole table has chosen, at most one action.
  action?.invoke()
  return action != null
}

/**
 * A hidden or disabled widget counts as not offered, so its command prints "not offered here".
 */
private fun AiaWidgetUi.offered(): (() -> Unit)? = action.takeIf { isEnabledAndVisible }
