/*
 * Models license-request notices as a closed set of cases, some carrying actions as AiaWidgetUi
 * values. Secondary constructors take an intent sink and bind a fixed AipLicenseRequestIntent to
 * each action, so invoking that widget's action sends the intent to the sink.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.bind
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent.IntentLinkPaymentMethod
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent.IntentManageAccount
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent.IntentPerformRequest

sealed interface AipLicenseAttentionNotice {
  /**
   * Lets callers read retryAction from any notice that has one without matching each case.
   */
  sealed interface AttentionNoticeWithRetryAction : AipLicenseAttentionNotice {
    val retryAction: AiaWidgetUi
  }

  data object AttentionTrialOrganizationTosNotAccepted : AipLicenseAttentionNotice

  data object AttentionTrialMaxCountExceeded : AipLicenseAttentionNotice

  data class AttentionTrialNoLinkedPaymentMethod(
    val linkPaymentMethodAction: AiaWidgetUi
  ) : AipLicenseAttentionNotice {
    /**
     * The bound widget uses AiaWidgetUi defaults, so it is always visible and enabled.
     */
    constructor(sink: AiaIntentSink<in AipLicenseRequestIntent>) : this(
      linkPaymentMethodAction = AiaWidgetUi(
        sink.bind(IntentLinkPaymentMethod),
      )
    )
  }

  /**
   * `isRetryAllowed` controls both the visibility and the enabled state of `retryAction`.
   */
  data class AttentionLicensePersonalTosNotAccepted(
    val openJbaInBrowserAction: AiaWidgetUi,
    override val retryAction: AiaWidgetUi,
  ) : AipLicenseAttentionNotice, AttentionNoticeWithRetryAction {
    /**
     * With isRetryAllowed false, only the retry widget is hidden and disabled; the account widget
     * keeps the defaults.
     */
    constructor(
      sink: AiaIntentSink<in AipLicenseRequestIntent>,
      isRetryAllowed: Boolean = true
    ) : this(
      openJbaInBrowserAction = AiaWidgetUi(
        sink.bind(IntentManageAccount),
      ),
      retryAction = AiaWidgetUi(
        sink.bind(IntentPerformRequest),
        isEnabledAndVisible = isRetryAllowed,
      ),
    )
  }
}
