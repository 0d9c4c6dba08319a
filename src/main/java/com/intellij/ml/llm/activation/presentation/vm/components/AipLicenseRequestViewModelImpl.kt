package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent.*
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AipLicenseRequestViewModelImpl(
    viewModelScope: CoroutineScope,
    viewExit: AiaViewExit,
    private val licenseRepository: AipLicenseRepository,
    private val onRequested: Flow<(() -> OpHandle<AipLicenseRequestFailure>)?>,
    private val isRetryAllowed: Boolean,
    private val navigateToRelogin: suspend () -> Nothing,
    private val browserLauncher: AiaBrowserLauncher = AiaBrowserLauncher.instance,
) : AiaViewModelBase<AipLicenseRequestUi, AipLicenseRequestIntent>(
    viewModelScope,
    viewExit,
    AipLicenseRequestUi.ReqIdle(AiaIntentSink.empty()),
    LOG
), AipLicenseRequestViewModel {

    init {
        // The base constructor receives an idle state with an empty intent sink because `this`
        // cannot be passed there. This replaces it with one that routes intents to this view
        // model.
        setUi(AipLicenseRequestUi.ReqIdle(this))
    }

    override suspend fun handleIntentLatest(intent: AipLicenseRequestIntent) {
        when (intent) {
            // The initial request never gets a delayed cancel suggestion.
            IntentPerformRequestInitial -> performRequest(false)
            IntentPerformRequest -> performRequest(true)
            IntentCancelRequest -> {
            }

            IntentLinkPaymentMethod -> linkPaymentMethod()
            IntentManageAccount -> manageAccount()
            IntentHelpPurchasingInOrganization -> TODO()
            IntentRelogin -> navigateToRelogin()
        }
    }

    private suspend fun performRequest(isCancelSuggested: Boolean) {
        try {
            setUi(AipLicenseRequestUi.ReqInProgress(this, isRetryDisabled = !isRetryAllowed))
            // Takes only the current factory. A null value skips the request, and the `finally`
            // block resets the UI.
            onRequested.first()?.let { origPerformRequest ->
                val performRequest = origPerformRequest()
                val opResult = coroutineScope {
                    if (isCancelSuggested) {
                        launch {
                            delay(AiaViewModelConstants.cancelOperationSuggestionDelay)
                            // Marks the cancel choice as suggested only while still in progress. A
                            // state that has already moved on is left untouched.
                            _uiState.update {
                                when (it) {
                                    is AipLicenseRequestUi.ReqInProgress -> {
                                        it.copy(
                                            cancelAction = it.cancelAction.copy(
                                                isChoiceSuggested = true,
                                            ),
                                        )
                                    }

                                    else -> it
                                }
                            }
                        }
                    }
                    val opResult = performRequest.awaitOpResult()
                    // Cancels the pending suggestion-delay job. Without this, `coroutineScope`
                    // would not return until that delay ended, even after the result arrived.
                    currentCoroutineContext().cancelChildren() /* cancellation suggestion delay job */
                    return@coroutineScope opResult
                }

                updateUi { oldUi: AipLicenseRequestUi ->
                    opResult.toAipLicenseRequestUi(oldUi, this, isRetryAllowed)
                }
            }
        } finally {
            // Any exit that leaves the progress state (failure, cancellation, or a null request
            // factory) returns to idle. A result state set by `updateUi` is kept unchanged.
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
        val paymentMethodsUrl = licenseRepository.getPaymentMethodsUrl()
        browserLauncher.open(paymentMethodsUrl)
    }

    private suspend fun manageAccount() {
        val manageAccountUrl = licenseRepository.getManageAccountUrl()
        browserLauncher.open(manageAccountUrl)
    }
}
