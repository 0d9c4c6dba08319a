/*
 * Turns a stream of license AI-allowance steps into one of three UI states (enabled, disabled,
 * unknown) and handles the user's intents: open help, re-verify, or log in. The init block
 * collects the step flow into the UI state. A refresh reads the current step, marks a disabled
 * state as refreshing, and waits for verification with a timeout. It then flags that the state may
 * be unchanged. The collector and the refresh both write the same UI state, so each refresh update
 * only touches AiDisabled.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

internal class IdeLicenseAiFlagViewModelImpl(
  viewModelScope: CoroutineScope,
  viewExit: AiaViewExit,
  private val ideLicenseAiAllowanceStepFlow: Flow<IdeLicenseAiAllowanceStep?>,
  private val logInHandler: (suspend () -> Unit)? = null,
  private val browserLauncher: AiaBrowserLauncher = AiaBrowserLauncher.getInstance()
) : AiaViewModelBase<IdeLicenseAiFlagUiState, IdeLicenseAiFlagIntent>(
  viewModelScope = viewModelScope,
  viewExit = viewExit,
  initialState = IdeLicenseAiFlagUiState.AiUnknown,
  logger = LOG
), IdeLicenseAiFlagViewModel {

  // LogIn is a no-op when no handler was supplied.
  override val isLoginActionAvailable: Boolean get() = logInHandler != null

  init {
    viewModelScope.launch {
      // distinctUntilChanged skips equal consecutive steps, so a repeated step does not rebuild
      // the state.
      ideLicenseAiAllowanceStepFlow.distinctUntilChanged().collect { aiAllowanceStep ->
        ui = when {
          // A complete outcome wins. A prohibited pending outcome maps to disabled. Null or any
          // other pending outcome maps to unknown. Each fresh AiDisabled resets
          // isSameStateDespiteRefresh to false.
          aiAllowanceStep != null && aiAllowanceStep.outcome.isComplete -> IdeLicenseAiFlagUiState.AiEnabled
          aiAllowanceStep?.outcome?.incompleteOrNull() is IdeLicenseAiAllowancePending.IdeLicenseAiProhibited -> IdeLicenseAiFlagUiState.AiDisabled(isSameStateDespiteRefresh = false)
          else -> IdeLicenseAiFlagUiState.AiUnknown
        }
      }
    }

    viewModelScope.launch {
      // This is a separate coroutine, so its suspension does not hold up the collector above.
      with(AiaViewExit) { viewExit.proceedOncePossible(isForcedExit = true) }
    }
  }

  override suspend fun handleIntentLatest(intent: IdeLicenseAiFlagIntent): Unit = when (intent) {
    IdeLicenseAiFlagIntent.ShowHowToEnable -> showHowToEnableAiFlag()
    IdeLicenseAiFlagIntent.Refresh -> refreshAiFlag()
    // The `?: Unit` keeps every branch Unit-typed when the handler is null.
    IdeLicenseAiFlagIntent.LogIn -> logInHandler?.invoke() ?: Unit
  }

  private suspend fun refreshAiFlag() {
    // If the flow's first value is null, the refresh leaves the state untouched.
    val step = ideLicenseAiAllowanceStepFlow.first() ?: return
    _uiState.update { current -> if (current is IdeLicenseAiFlagUiState.AiDisabled) current.copy(isRefreshing = true) else current }
    try {
      // A timeout yields null instead of throwing, so isSameStateDespiteRefresh is still set after a
      // slow verification.
      withTimeoutOrNull(AiaViewModelConstants.manualAccessVerificationTimeout) {
        step.onVerifyRequested().awaitOpResult()
      }
    }
    finally {
      // If the collector switched to another state during verification, that state is kept as is.
      _uiState.update { current -> if (current is IdeLicenseAiFlagUiState.AiDisabled) current.copy(isRefreshing = false) else current }
    }
    // When verification throws, the finally block still clears isRefreshing, but this line is
    // skipped.
    _uiState.update { current -> if (current is IdeLicenseAiFlagUiState.AiDisabled) current.copy(isSameStateDespiteRefresh = true) else current }
  }

  private fun showHowToEnableAiFlag() = browserLauncher.open("https://shortlinks.example/aienable")
}
