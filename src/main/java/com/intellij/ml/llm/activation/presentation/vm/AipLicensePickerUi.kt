/*
 * Immutable snapshot of the license picker screen, built from the loaded licenses and the refresh
 * request state. Widgets and flags are vals or getters over the constructor values, so any change
 * means a new instance. Widgets wrap the intent sink so that clicks come back as
 * AipLicensePickerIntent values.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent.IntentActivateLicense
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent.IntentClose
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent.IntentManageAccount
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent.IntentPurchase
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.bind
import com.intellij.ml.llm.activation.presentation.vm.components.AiaWidgetUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqAttentionNeeded
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqIdle
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqInProgress
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi.ReqStatus

data class AipLicensePickerUi(
  val licenses: List<AipLicenseUiModel>?,
  val refreshReqUi: AipLicenseRequestUi,
  private val sink: AiaIntentSink<AipLicensePickerIntent>,
  private val licenseChoiceRequired: Boolean,
) {
  /**
   * singleOrNull yields null when no license or more than one license is active, so two active
   * licenses give no id.
   */
  val activeLicenseId: String? = licenses?.singleOrNull { it.isActive }?.licenseId

  /**
   * Unlike the other widgets, which bind a fixed intent, this one gets the raw sink because its
   * intent carries a license id.
   */
  val activateButton: AiaWidgetUi.Unbound<IntentActivateLicense> = run {
    // False both for a null list, meaning not yet loaded, and for an empty one.
    val parentEnabled = !licenses.isNullOrEmpty()
    AiaWidgetUi.Unbound(
      sink,
      parentEnabled &&
      // If there is only one license and it's active, then it makes no sense to
      // activate it again.
      (licenses.size != 1 || !licenses.single().isActive),
      parentEnabled,
    )
  }

  /**
   * Shown unless some unexpired AiPro license exists, so a null list or a list with only an
   * AiProTrial license keeps it visible.
   */
  val purchaseButton = AiaWidgetUi(
    sink.bind(IntentPurchase),
    isVisible = licenses?.firstOrNull { it.licenseType == AipLicenseTypeUi.AiPro && !it.isExpired } == null,
  )

  /**
   * Shown only before licenses load, while the refresh is idle or in progress.
   */
  val manageAccountLink = AiaWidgetUi(
    sink.bind(IntentManageAccount),
    isVisible = licenses == null && (refreshReqUi is ReqIdle || refreshReqUi is ReqInProgress),
  )

  val closeLink = AiaWidgetUi(
    sink.bind(IntentClose),
    isVisible = !licenseChoiceRequired,
  )

  /**
   * Uses the same refresh condition as the manage link, but applies only once licenses are
   * non-null, so the two are never shown together.
   */
  val isLicenseListVisible: Boolean = licenses != null && (refreshReqUi is ReqIdle || refreshReqUi is ReqInProgress)

  val attentionNeeded: ReqAttentionNeeded?
    inline get() = refreshReqUi as? ReqAttentionNeeded

  val refreshStatus: ReqStatus?
    inline get() = refreshReqUi as? ReqStatus

  val refreshLink get() = refreshReqUi.performRequestAction

  val isActivateButtonDefault: Boolean
    inline get() = activateButton.isVisible

  /**
   * Yields to the activate button, so at most one of the two is the default.
   */
  val isPurchaseButtonDefault: Boolean
    inline get() = purchaseButton.isVisible && !isActivateButtonDefault

  companion object {
    fun initial(sink: AiaIntentSink<AipLicensePickerIntent>, licenseChoiceRequired: Boolean) =
      AipLicensePickerUi(
        licenses = null,
        refreshReqUi = ReqIdle.NoActionSupport,
        sink = sink,
        licenseChoiceRequired = licenseChoiceRequired,
      )
  }
}
