/*
 * Sealed set of actions the license picker can send; only activation carries data, the chosen
 * license's id.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

sealed interface AipLicensePickerIntent : AiaIntent {
  data object IntentPurchase : AipLicensePickerIntent

  data object IntentClose : AipLicensePickerIntent

  data object IntentManageAccount : AipLicensePickerIntent

  data class IntentActivateLicense(val licenseId: String) : AipLicensePickerIntent
}
