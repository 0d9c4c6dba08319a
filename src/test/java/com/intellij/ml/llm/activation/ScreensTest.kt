/*
 * Exercises each screen's view model on its own. Some tests build a view model directly on
 * hostScope and feed it MutableStateFlow steps, so they control every outcome it sees. The others
 * start a full activation with startScreens and steer it through Outside.current. Results are
 * checked through UI states and through what Outside.current records: the URLs opened and the
 * fetch count. runCurrent runs only the tasks that are ready now, which exposes brief states such
 * as Loading or Success; advanceUntilIdle runs everything pending and lets navigation follow.
 */
package com.intellij.ml.llm.activation

import com.intellij.ml.llm.activation.data.model.AipLicenseId
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.JbaUserLoginResult
import com.intellij.ml.llm.activation.data.repos.AieProvisioner
import com.intellij.ml.llm.activation.data.repos.AipLicensePreferencesRepository
import com.intellij.ml.llm.activation.presentation.AiaScreen
import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingUi
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseMissingIntent
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi
import com.intellij.ml.llm.activation.presentation.vm.JbaUserLoginIntent
import com.intellij.ml.llm.activation.presentation.vm.JbaUserLoginPhaseUi
import com.intellij.ml.llm.activation.presentation.vm.LinkPaymentMethodIntent
import com.intellij.ml.llm.activation.presentation.vm.PreFlightCheckUiState
import com.intellij.ml.llm.activation.presentation.vm.PreFlightCheckViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.AiEnterpriseActivation
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import com.intellij.ml.llm.activation.state.model.JourneyOutcome.Complete
import com.intellij.ml.llm.activation.state.model.JourneyOutcome.Incomplete
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ScreensTest {
  @Test
  fun `activation pending confirms, shows the provisioner's failure, and retries a stalled operation`() = runTest {
    // A completed enterprise activation must reach ReadyConfirmation, and first suspends until it
    // does.
    val done = ActivationPendingViewModelImpl(hostScope, MutableStateFlow(AiEnterpriseActivation(Complete(Unit))))
    done.uiState.first { it == ActivationPendingUi.ReadyConfirmation }

    // A provisioner that throws must leave Loading for IdeProvisionerFailure, and its errorMessage
    // must contain the exception's text.
    val (_, failing) = startScreens {
      provisioner = object : AieProvisioner {
        override suspend fun checkAiAllowance() = throw IOException("provisioner down")
      }
    }
    val failure = failing.shown<AiaScreen.ActivationPending>().viewModel.uiState.first { it !is ActivationPendingUi.Loading }
    assertTrue("provisioner down" in assertIs<ActivationPendingUi.IdeProvisionerFailure>(failure).errorMessage)

    // gate keeps the retried fetch suspended, so the Loading state can be seen between the retry
    // and its completion.
    val gate = CompletableDeferred<Unit>()
    val (_, screens) = startScreens { fetchAnswer = { throw IOException("offline") } }
    val pending = screens.shown<AiaScreen.ActivationPending>().viewModel
    val retry = pending.uiState.first { it is ActivationPendingUi.FailureWithRetry } as ActivationPendingUi.FailureWithRetry
    // The answer is replaced before onRetry, so the retried fetch waits on gate. runCurrent stops
    // while the fetch is still waiting, which is why uiState is Loading at that point. Once gate
    // completes, the fetch returns an empty license list, which leads to license missing.
    Outside.current.fetchAnswer = { gate.await(); OpSucceeded(emptyList()) }
    retry.onRetry()
    runCurrent()
    assertEquals(ActivationPendingUi.Loading, pending.uiState.value)
    gate.complete(Unit)
    advanceUntilIdle()
    screens.shown<AiaScreen.AipLicenseMissing>()
  }

  @Test
  fun `login lists the providers, reports failures, goes idle on cancel, and leaves on success`() = runTest {
    // A community IDE with AI disabled, where each login first fails with "wrong password". Only
    // the "google" provider is expected in the Idle phase.
    val (_, screens) = startScreens {
      user.value = null
      isAiAllowed = false
      isCommunity = true
      loginResult = JbaUserLoginResult.Failure.ErrorResponse("wrong password")
    }
    val login = screens.shown<AiaScreen.JbaUserLogin>().viewModel
    val ui = login.uiState.value
    assertTrue(ui.isAiDisabled && ui.isCommunityIde)
    assertEquals(listOf("google"), (ui.phase as JbaUserLoginPhaseUi.Idle).authProviders.map { it.id.value })

    // Each login result maps to a phase: ErrorResponse to Failure with its message, Internal to
    // InternalError, and Cancellation back to Idle.
    login.emitIntent(JbaUserLoginIntent.LogIn("google"))
    advanceUntilIdle()
    assertEquals(JbaUserLoginPhaseUi.Failure("wrong password"), login.uiState.value.phase)
    Outside.current.loginResult = JbaUserLoginResult.Failure.Internal
    login.emitIntent(JbaUserLoginIntent.LogInManualToken)
    advanceUntilIdle()
    assertEquals(JbaUserLoginPhaseUi.InternalError, login.uiState.value.phase)
    Outside.current.loginResult = JbaUserLoginResult.Cancellation
    login.emitIntent(JbaUserLoginIntent.LogIn())
    advanceUntilIdle()
    assertIs<JbaUserLoginPhaseUi.Idle>(login.uiState.value.phase)

    // A null loginResult lets login succeed. runCurrent catches Success carrying the user's name
    // before advanceUntilIdle lets the flow move on to pre-flight.
    Outside.current.loginResult = null
    login.emitIntent(JbaUserLoginIntent.LogIn())
    runCurrent()
    assertEquals(JbaUserLoginPhaseUi.Success("Ann"), login.uiState.value.phase)
    advanceUntilIdle()
    screens.shown<AiaScreen.PreFlightCheck>()
  }

  @Test
  fun `license missing refreshes at once, requests a trial, purchases and opens its pages`() = runTest {
    // The trial is denied with TrialNoLinkedPaymentMethod, so its attention notice must offer a
    // link-payment action.
    val (_, screens) = startScreens { trialAnswer = OpFailed(AipLicenseRequestFailure.LicenseDenied(AipLicenseDeniedReason.TrialNoLinkedPaymentMethod, "no card")) }
    val missing = screens.shown<AiaScreen.AipLicenseMissing>().viewModel
    assertEquals(2, Outside.current.fetches) // the activation's own fetch, then the screen's refresh

    // The trial fails here; its notice, the purchase button and the organization intent each open
    // one page, in the order asserted below.
    missing.uiState.value.trialButton.action()
    advanceUntilIdle()
    val notice = missing.uiState.value.attentionNeeded!!.attentionNotice
    assertIs<AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod>(notice).linkPaymentMethodAction.action()
    missing.uiState.value.purchaseButton.action()
    runCurrent()
    missing.emitIntent(AipLicenseMissingIntent.IntentDetailsPurchasingInOrganization)
    advanceUntilIdle()
    assertEquals(listOf("https://payment", "https://purchase", AiaViewModelConstants.howToEnableAiInOrganizationFaqUrl), Outside.current.opened)

    // The purchase refreshes again once the window has focus again; the screen stays meanwhile.
    missing.uiState.value.purchaseButton.action()
    advanceUntilIdle()
    // The new license only counts once focus returns to w1. The count going from 2 to 3 means the
    // two purchases and the focus event together caused a single extra fetch.
    Outside.current.licenses = listOf(license("a"))
    Outside.current.focus.emit(WindowId("w1"))
    advanceUntilIdle()
    assertEquals(3, Outside.current.fetches)
    screens.shown<AiaScreen.AipLicenseAgreement>()
  }

  @Test
  fun `the picker lists the licenses and activates the one picked`() = runTest {
    val (manager, screens) = startScreens {
      // "x" is an AIPU license that expired a day ago, and "f" is an AIF license.
      licenses = listOf(license("a"), license("x", AipLicenseProductType.AIPU, expiresIn = (-1).days), license("f", AipLicenseProductType.AIF))
    }
    val picker = screens.shown<AiaScreen.AipLicensePicker>().viewModel
    val ui = picker.uiState.value
    // Only two entries are expected: the AIF license is left out, and the expired AIPU license
    // stays in with isExpired true.
    assertEquals(listOf(AipLicenseTypeUi.AiPro, AipLicenseTypeUi.AiProUltimate), ui.licenses!!.map { it.licenseType })
    assertEquals(listOf(false, true), ui.licenses!!.map { it.isExpired })
    assertTrue(!ui.closeLink.isVisible && !ui.purchaseButton.isVisible)

    ui.manageAccountLink.action()
    runCurrent()
    ui.purchaseButton.action()
    advanceUntilIdle()
    assertEquals(listOf("https://account", "https://purchase"), Outside.current.opened)

    // Picking the expired "x" still leads to the agreement. It also stores "x" as the active
    // license preference and records it as the choice step's picked license.
    ui.activateButton.bind(AipLicensePickerIntent.IntentActivateLicense("x")).action()
    screens.activeScreenFlow.first { it is AiaScreen.AipLicenseAgreement }
    assertEquals(AipLicenseId("x"), AipLicensePreferencesRepository.getInstance().storedPreferences.value.activeLicenseId)
    assertEquals("x", manager.jba.licenseJourney!!.licenseChoiceStep!!.outcome.getOrNull()!!.pickedLicense.licenseId)
  }

  @Test
  fun `pre-flight waits for the AI flag, forbids when prohibited and leaves when allowed`() = runTest {
    // The step starts in Checking, and its op factory returns a bare TestOp. exits records
    // whatever the exit callback receives.
    val checking = IdeLicenseAiAllowanceStep(Incomplete(IdeLicenseAiAllowancePending.IdeLicenseAiAllowanceChecking)) { TestOp() }
    val steps = MutableStateFlow(checking)
    val exits = mutableListOf<Boolean>()
    val preFlight = PreFlightCheckViewModelImpl(hostScope, exitFor(steps) { exits += it }, steps)
    // One millisecond before waitingPreFlightCheckTimeout the state is still Loading.Generic.
    // After 2 more milliseconds, one past the timeout, it must be WaitingAiFlag.
    advanceTimeBy(AiaViewModelConstants.waitingPreFlightCheckTimeout - 1.milliseconds)
    assertEquals(PreFlightCheckUiState.Loading.Generic, preFlight.uiState.value)
    advanceTimeBy(2.milliseconds)
    assertEquals(PreFlightCheckUiState.Loading.WaitingAiFlag, preFlight.uiState.value)

    // A prohibited outcome must turn the state into Forbidden.AiDisabled.
    steps.value = checking.copy(outcome = Incomplete(IdeLicenseAiAllowancePending.IdeLicenseAiProhibited))
    advanceUntilIdle()
    assertEquals(PreFlightCheckUiState.Forbidden.AiDisabled, preFlight.uiState.value)

    // Complete shows Success as soon as runCurrent runs, and the exit callback is checked only
    // after advanceUntilIdle.
    steps.value = checking.copy(outcome = Complete(Unit))
    runCurrent()
    assertEquals(PreFlightCheckUiState.Success, preFlight.uiState.value)
    advanceUntilIdle()
    assertTrue(exits.isNotEmpty())
  }

  @Test
  fun `the agreement loads, retries, asks to accept and refreshes what the server wants`() = runTest {
    // Both step flows start null, and the test sets each step in turn.
    val load = MutableStateFlow<AipLicenseAgreementLoadStep?>(null)
    val accept = MutableStateFlow<AipLicenseAgreementAcceptStep?>(null)
    val calls = mutableListOf<String>()
    val agreement = AipLicenseAgreementViewModelImpl(hostScope, load, accept)
    val states = mutableListOf<AipLicenseAgreementUi>()
    // states collects every emitted UI state, so after each change the last one can be checked.
    hostScope.launchCollecting(agreement.uiState, states)

    // The load op appends "load" to calls, and the final assertion checks the ops that ran and
    // their order.
    load.value = AipLicenseAgreementLoadStep(Incomplete(AipLicenseAgreementLoadPending.AipLicenseAgreementLoading)) { calls += "load"; TestOp() }
    advanceUntilIdle()
    assertEquals(AipLicenseAgreementUi.Loading, states.last())
    // The failure outcome carries its own retry op, which adds nothing to calls.
    load.value = load.value!!.copy(outcome = Incomplete(AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure(OpFailed(AipLicenseRequestFailure.AuthRequired)) { TestOp() }))
    advanceUntilIdle()
    assertIs<AipLicenseAgreementUi.LoadFailure>(states.last()).onRetry()

    // A completed load plus an accept step asking for an updated version must give PleaseAccept.
    load.value = load.value!!.copy(outcome = Complete(AGREEMENT))
    val acceptStep = AipLicenseAgreementAcceptStep(
      Incomplete(AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementUpdatedVersion), AGREEMENT,
      { calls += "accept"; TestOp() }, { calls += "reset"; TestOp() },
    )
    accept.value = acceptStep
    advanceUntilIdle()
    val pleaseAccept = assertIs<AipLicenseAgreementUi.PleaseAccept>(states.last())
    // Passing pleaseAccept.onAccept into the expected value means the equality checks only the two
    // URLs and the true flag.
    assertEquals(AipLicenseAgreementUi.PleaseAccept(AGREEMENT.documentUrl, AGREEMENT.acceptableUsePolicyUrl, true, pleaseAccept.onAccept), pleaseAccept)
    pleaseAccept.onAccept()

    // Asking the admin gives PleaseAskAdmin with a refresh action, and accepting in a browser
    // gives PleaseAcceptInBrowser with the account URL.
    accept.value = acceptStep.copy(outcome = Incomplete(AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAskAdminToAcceptAgreement))
    advanceUntilIdle()
    assertIs<AipLicenseAgreementUi.PleaseAskAdmin>(states.last()).onRefresh()
    accept.value = acceptStep.copy(outcome = Incomplete(AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser))
    advanceUntilIdle()
    assertEquals("https://account", assertIs<AipLicenseAgreementUi.PleaseAcceptInBrowser>(states.last()).accountUrl)
    // "accept" and "reset" are expected from onAccept and onRefresh, in that order after the
    // single "load".
    assertEquals(listOf("load", "accept", "reset"), calls)
  }

  @Test
  fun `link payment method asks for access again and opens the account's pages`() = runTest {
    // The same setup as the rejected-login test, but here the AI service reports a missing payment
    // method, so the flow stops on LinkPaymentMethod.
    val (_, screens) = startScreens {
      licenses = listOf(license("a"))
      acceptState = null
      aiServiceAnswer = OpFailed(GrazieJbaAuthPending.GrazieJbaAuthNoLinkedPaymentMethod)
    }
    val linkPayment = screens.shown<AiaScreen.LinkPaymentMethod>().viewModel
    // The link-payment intent and the purchase intent must each open one page, in this order.
    linkPayment.emitIntent(LinkPaymentMethodIntent.IntentLinkPaymentMethod)
    advanceUntilIdle()
    linkPayment.emitIntent(LinkPaymentMethodIntent.IntentPurchase)
    advanceUntilIdle()
    assertEquals(listOf("https://payment", "https://purchase"), Outside.current.opened)

    // Once the AI service answers with success, re-sending the request completes the activation.
    Outside.current.aiServiceAnswer = OpSucceeded(Unit)
    linkPayment.emitIntent(LinkPaymentMethodIntent.IntentPerformRequest)
    advanceUntilIdle()
    screens.shown<AiaScreen.MainScreen>()
  }
}
