/*
 * Drives a pre-flight check screen by turning the state of a child AI-flag view model into its own
 * UI state. The child is built from the same scope, exit and allowance-step flow. A coroutine
 * started at construction collects the child's uiState with collectLatest, so each new flag state
 * cancels whatever the previous one was still waiting on. Unknown shows generic loading, then a
 * waiting state after a timeout. Disabled shows a forbidden state. Enabled shows success and,
 * after a delay, proceeds through the view exit.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagUiState
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// Logger named after the class of this file.
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

internal class PreFlightCheckViewModelImpl(
    viewModelScope: CoroutineScope,
    viewExit: AiaViewExit,
    ideLicenseAiAllowanceStepFlow: Flow<IdeLicenseAiAllowanceStep>
) : AiaViewModelBase<PreFlightCheckUiState, PreFlightCheckIntent>(
    viewModelScope, viewExit, PreFlightCheckUiState.Loading.Generic, LOG
), PreFlightCheckViewModel {
    override val aiFlagViewModel: IdeLicenseAiFlagViewModel = IdeLicenseAiFlagViewModelImpl(
        viewModelScope = viewModelScope,
        viewExit = viewExit,
        ideLicenseAiAllowanceStepFlow = ideLicenseAiAllowanceStepFlow
    )

    init {
        viewModelScope.launch {
            // collectLatest means a flag change during either delay cancels the rest of that
            // branch: Success is not overwritten by WaitingAiFlag, and proceed() is skipped if the
            // flag leaves AiEnabled before the confirmation delay ends.
            aiFlagViewModel.uiState.collectLatest { aiFlagUiState ->
                when (aiFlagUiState) {
                    IdeLicenseAiFlagUiState.AiUnknown -> {
                        // This resets to Generic each time the flag returns to unknown, so an
                        // earlier Success or Forbidden state does not stay visible.
                        ui = PreFlightCheckUiState.Loading.Generic
                        delay(AiaViewModelConstants.waitingPreFlightCheckTimeout) // Show 'Waiting' after initial timeout.
                        ui = PreFlightCheckUiState.Loading.WaitingAiFlag
                    }
                    is IdeLicenseAiFlagUiState.AiDisabled -> {
                        ui = PreFlightCheckUiState.Forbidden.AiDisabled
                    }
                    IdeLicenseAiFlagUiState.AiEnabled -> {
                        ui = PreFlightCheckUiState.Success
                        delay(AiaViewModelConstants.delayBeforeAutomaticConfirmation)
                        viewExit.proceed()
                    }
                }
            }
        }
    }

    // Intents are ignored; every state change comes only from the flag collector above.
    override suspend fun handleIntentLatest(intent: PreFlightCheckIntent) {
        // nop
    }
}
