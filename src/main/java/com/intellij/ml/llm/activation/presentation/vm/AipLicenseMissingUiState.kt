/*
 * Holds the immutable license-missing screen state and derives what the view shows from private
 * raw inputs. RequestSwitch picks whether the trial or the refresh request is current, and the
 * other is shown as idle. The refresh link, the trial button and the factor functions that pick
 * the default button all build on those derived values. initial() builds the starting state and
 * binds purchase to the intent sink.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.bind
import com.intellij.ml.llm.activation.presentation.vm.components.AiaWidgetUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqAttentionNeeded
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqIdle
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqInProgress
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqStatus

/**
 * Body vals other than the get() ones are computed once at construction in declaration order, so
 * refreshLink and trialButton must stay below the vals they read; copy() recomputes them.
 */
data class AipLicenseMissingUiState(
    val greeting: AipLicenseMissingGreeting,
    private val _currentRequestSwitch: RequestSwitch,
    private val _refreshReqUi: AipLicenseRequestUi,
    private val _trialReqUi: AipLicenseRequestUi,
    val purchaseButton: AiaWidgetUi,
    private val _isPaymentMethodRequiredForTrial: Boolean,
    val isTrialUsingAipEap: Boolean,
    val isTrialLimitReached: Boolean,
    val isManageLicenseContextMenuActionEnabled: Boolean,
    val aifAgreementButtonUI: AiaWidgetUi,
) {
    // a request that is not the current one is shown as idle
    val refreshReqUi = when {
        // Example: with Trial current and a refresh in progress, this yields that request's
        // toReqIdle() form.
        _refreshReqUi is ReqIdle -> _refreshReqUi
        _currentRequestSwitch == RequestSwitch.Refresh -> _refreshReqUi
        else -> _refreshReqUi.toReqIdle()
    }
    val trialReqUi = when {
        _trialReqUi is ReqIdle -> _trialReqUi
        _currentRequestSwitch == RequestSwitch.Trial -> _trialReqUi
        else -> _trialReqUi.toReqIdle()
    }
    /**
     * Evaluated on each read; null unless the current request needs attention.
     */
    val attentionNeeded get() = currentRequestState as? ReqAttentionNeeded

    /**
     * Reads the raw inputs; this matches the derived value, since the current request is never
     * collapsed to idle.
     */
    val currentRequestState = when (_currentRequestSwitch) {
        RequestSwitch.Refresh -> _refreshReqUi
        RequestSwitch.Trial -> _trialReqUi
    }

    /**
     * Null when the request, after idle collapsing, is not a ReqStatus.
     */
    val refreshReqStatus get() = refreshReqUi as? ReqStatus

    val trialReqStatus get() = trialReqUi as? ReqStatus

    /**
     * Copies the refresh action with isEnabled forced false while the trial request is in
     * progress.
     */
    val refreshLink = refreshReqUi.performRequestAction.let { refreshAction ->
        refreshAction.copy(
            isEnabled = refreshAction.isEnabled &&
                    // while pending, we don't allow issuing overlapping trial and refresh attempts
                    trialReqUi !is ReqInProgress,
        )
    }

    // Trial button state factoring

    // Factor: text button link
    fun isTrialButtonCardLinkedText() = trialReqUi is ReqAttentionNeeded &&
            trialReqUi.attentionNotice is AttentionTrialNoLinkedPaymentMethod

    // Factor: default trial button
    fun isTrialButtonDefault() = trialButton.isVisible

    /**
     * The default checks rank trial over purchase over the agreement button, so exactly one of
     * them is true at a time.
     */
    val trialButton = trialReqUi.performRequestAction

    // Factor: default purchase button
    fun isPurchaseButtonDefault() = purchaseButton.isVisible && !isTrialButtonDefault()

    // Factor: default primary button
    fun isAcceptAifAgreementButtonDefault() = !isTrialButtonDefault() && !isPurchaseButtonDefault()

    // Factor: payment details required prior to trial activation
    fun isPaymentMethodRequiredCommentVisible() = trialButton.isVisible && _isPaymentMethodRequiredForTrial &&
            trialReqUi is ReqIdle

    /**
     * Chooses which request is current; the other is shown idle.
     */
    enum class RequestSwitch {
        Trial,
        Refresh,
    }

    companion object {
        /**
         * Starts with refresh current, both requests idle without action support, a payment method
         * required for trial, and the agreement button visible only when aifLicenseNeedsAgreement
         * is true.
         */
        fun initial(
            sink: AiaIntentSink<in AipLicenseMissingIntent>,
            aifLicenseNeedsAgreement: Boolean,
            navigateToAifAgreement: () -> Unit,
        ) = AipLicenseMissingUiState(
            _currentRequestSwitch = RequestSwitch.Refresh,
            _refreshReqUi = ReqIdle.NoActionSupport,
            _trialReqUi = ReqIdle.NoActionSupport,
            greeting = AipLicenseMissingGreeting.Generic,
            _isPaymentMethodRequiredForTrial = true,
            purchaseButton = AiaWidgetUi(
                action = sink.bind(AipLicenseMissingIntent.IntentPurchase),
            ),
            isTrialUsingAipEap = false,
            isTrialLimitReached = false,
            isManageLicenseContextMenuActionEnabled = true,
            aifAgreementButtonUI = AiaWidgetUi(
                action = navigateToAifAgreement,
                isVisible = aifLicenseNeedsAgreement,
            ),
        )
    }
}
