/*
 * Runs the license-request screen state. It turns user intents into license requests, browser
 * openings or relogin navigation, and maps each request outcome onto a UI state. performRequest
 * reads a request starter from the onRequested flow, shows progress, and can reveal a cancel
 * choice after a delay. It then awaits the operation result and converts it with the two mapping
 * functions below. The UI state is read and written through the base class (ui, uiState, _uiState,
 * updateUi), and every request ends by turning a leftover in-progress state back into idle.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent.*
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpCancellation
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpNetworkFailure
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpTimeout
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpUnhandledException
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Logger named after the class that holds this file's top-level declarations
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Maps every operation outcome to a UI state. Cancellation and success both return to idle, and
 * timeout gets its own failure reason. Network failure and unhandled exception share one reason.
 * Only OpFailed looks deeper, passing prevUi on to the failure mapping below.
 */
private fun OpResult<AipLicenseRequestFailure, *>.toAipLicenseRequestUi(
  prevUi: AipLicenseRequestUi = AipLicenseRequestUi.ReqIdle.NoActionSupport,
  intentSink: AiaIntentSink<AipLicenseRequestIntent>,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi = when (this) {
  is OpCancellation -> AipLicenseRequestUi.ReqIdle(intentSink)
  is OpTimeout -> AipLicenseRequestUi.ReqFailure(
    sink = intentSink,
    reason = AipLicenseRequestFailureReason.FailTimeout,
    isRetryAllowed = isRetryAllowed,
  )

  is OpNetworkFailure, is OpUnhandledException -> AipLicenseRequestUi.ReqFailure(
    sink = intentSink,
    reason = AipLicenseRequestFailureReason.FailUnhandledException,
    isRetryAllowed = isRetryAllowed,
  )

  is OpFailed -> failure.toAipLicenseRequestUi(
    intentSink = intentSink,
    prevUi = prevUi,
    isRetryAllowed = isRetryAllowed,
  )

  is OpSucceeded -> AipLicenseRequestUi.ReqIdle(intentSink)
}

/**
 * Maps a completed-but-failed request. prevUi is used only for attention notices, and
 * isRetryAllowed is carried into failure states and the personal terms notice.
 */
private fun AipLicenseRequestFailure.toAipLicenseRequestUi(
  intentSink: AiaIntentSink<AipLicenseRequestIntent>,
  prevUi: AipLicenseRequestUi,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi = when (this) {
  AipLicenseRequestFailure.AuthRequired -> AipLicenseRequestUi.ReqAuthRequired(intentSink)
  is AipLicenseRequestFailure.LicenseDenied -> when (val deniedReason = reason) {
    // A denial with no known reason is shown as a plain error carrying the denial's own message.
    null -> AipLicenseRequestUi.ReqFailure(
      sink = intentSink,
      reason = AipLicenseRequestFailureReason.FailError(message),
      isRetryAllowed = isRetryAllowed,
    )

    else -> when (deniedReason) {
      // Each known denial reason picks one attention notice, and forAttentionNotice then builds
      // the final state from that notice and the state shown before the request. Of the three
      // notices, only this one receives isRetryAllowed.
      AipLicenseDeniedReason.PersonalTosNotAccepted -> AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted(
        intentSink,
        isRetryAllowed
      )

      AipLicenseDeniedReason.TrialNoLinkedPaymentMethod -> AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod(
        intentSink
      )

      // This notice is a single object taking no sink, unlike the other two.
      AipLicenseDeniedReason.TrialMaxCountExceeded -> AipLicenseAttentionNotice.AttentionTrialMaxCountExceeded
    }.let { attentionNotice ->
      AipLicenseRequestUi.ReqAttentionNeeded.forAttentionNotice(
        intentSink,
        attentionNotice,
        prevUi
      )
    }
  }

  is AipLicenseRequestFailure.ErrorResponse -> {
    // The error text comes from the response itself, so whatever message the server returned is
    // what the user sees.
    AipLicenseRequestUi.ReqFailure(
      sink = intentSink,
      reason = AipLicenseRequestFailureReason.FailError(this.errorMessage),
      isRetryAllowed = isRetryAllowed,
    )
  }
}

/**
 * The onRequested flow supplies a function that starts the request; a null value means there is
 * nothing to start. isRetryAllowed controls both the retry flag on failures and whether the
 * request action stays visible while a request runs.
 */
internal class AipLicenseRequestViewModelImpl(
    viewModelScope: CoroutineScope,
    viewExit: AiaViewExit,
    private val licenseRepository: AipLicenseRepository,
    private val onRequested: Flow<(() -> OpHandle<AipLicenseRequestFailure>)?>,
    private val isRetryAllowed: Boolean,
    private val navigateToRelogin: suspend () -> Unit,
    private val browserLauncher: AiaBrowserLauncher = AiaBrowserLauncher.getInstance(),
) : AiaViewModelBase<AipLicenseRequestUi, AipLicenseRequestIntent>(
    viewModelScope,
    viewExit,
    AipLicenseRequestUi.ReqIdle(AiaIntentSink.empty()),
    LOG
), AipLicenseRequestViewModel {

    /**
     * The superclass arguments cannot refer to this, so the base starts with an empty sink. This
     * block then swaps in an idle state whose sink is this view model.
     */
    init {
        ui = AipLicenseRequestUi.ReqIdle(this)
    }

    override suspend fun handleIntentLatest(intent: AipLicenseRequestIntent) {
        when (intent) {
            // The first request never suggests cancelling; a repeated request does, after a delay.
            IntentPerformRequestInitial -> performRequest(false)
            IntentPerformRequest -> performRequest(true)
            IntentCancelRequest -> {
            }

            IntentLinkPaymentMethod -> linkPaymentMethod()
            IntentManageAccount -> manageAccount()
            // Opens a fixed FAQ address from the constants rather than one fetched from the
            // repository.
            IntentHelpPurchasingInOrganization -> browserLauncher.open(AiaViewModelConstants.howToEnableAiInOrganizationFaqUrl)
            IntentRelogin -> navigateToRelogin()
        }
    }

    private suspend fun performRequest(isCancelSuggested: Boolean) {
        try {
            // A notice is built on the one shown before the request, not on its progress.
            val shownBefore = uiState.value
            // The state captured above stays untouched, so the later mapping still sees the
            // pre-request screen.
            ui = AipLicenseRequestUi.ReqInProgress(this, isRequestActionVisible = isRetryAllowed)
            // Only the flow's first emitted value is used. If it is null, no request runs and the
            // finally block turns this in-progress state into idle.
            onRequested.first()?.let { startRequest ->
                val requestHandle = startRequest()
                // coroutineScope does not return until all its children finish, so the delay job
                // must be cancelled once the result arrives; otherwise the result would wait out
                // the full delay.
                val opResult = coroutineScope {
                    if (isCancelSuggested) {
                        launch {
                            delay(AiaViewModelConstants.cancelOperationSuggestionDelay)
                            // Shows the cancel choice, as suggested, only while still in progress. A
                            // state that has already moved on is left untouched.
                            _uiState.update {
                                when (it) {
                                    is AipLicenseRequestUi.ReqInProgress -> {
                                        it.copy(
                                            cancelAction = it.cancelAction.copy(
                                                isVisible = true,
                                            ),
                                        )
                                    }

                                    else -> it
                                }
                            }
                        }
                    }
                    val opResult = requestHandle.awaitOpResult()
                    // Inside coroutineScope this context belongs to the scope, so only its
                    // children, namely the delay job, are cancelled and the caller keeps running.
                    currentCoroutineContext().cancelChildren() /* cancellation suggestion delay job */
                    return@coroutineScope opResult
                }

                // The current state is ignored on purpose; the result is mapped against the state
                // from before the request.
                updateUi { _ ->
                    opResult.toAipLicenseRequestUi(shownBefore, this, isRetryAllowed)
                }
            }
        } finally {
            // This block runs on normal return, a null starter, an exception or cancellation. It
            // only replaces ReqInProgress, so a mapped result such as ReqFailure is kept.
            _uiState.update {
                when (it) {
                    is AipLicenseRequestUi.ReqInProgress -> {
                        AipLicenseRequestUi.ReqIdle(this)
                    }

                    else -> it
                }
            }
        }
    }

    private suspend fun linkPaymentMethod() {
        // The address is fetched from the repository on each call before the browser opens it.
        val paymentMethodsUrl = licenseRepository.getPaymentMethodsUrl()
        browserLauncher.open(paymentMethodsUrl)
    }

    private suspend fun manageAccount() {
        // Same pattern as linkPaymentMethod: fetch the account page address, then open it.
        val manageAccountUrl = licenseRepository.getManageAccountUrl()
        browserLauncher.open(manageAccountUrl)
    }
}
