@file:JvmName("AipLicensePickerViewModelKt")

package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIF
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIP
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIPEAP
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIPU
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiFreeTier
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiPro
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiProTrial
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiProTrialForEapIde
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiProUltimate
import com.intellij.ml.llm.activation.state.model.AipLicenseChoicePending
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation

import java.lang.invoke.MethodHandles

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

// Logger named after this file's facade class.
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Reads only the current value and does not follow later changes.
 */
private fun StateFlow<AiProJbaActivation>.isLicenseChoiceRequired(): Boolean =
  value.outcome.incompleteOrNull() is AipLicenseChoicePending.AipLicenseChoiceRequired

private fun AipLicense.toUiModel(
  isActive: Boolean,
  isToAppendIdeName: Boolean,
): AipLicenseUiModel {
  // Taken from the system clock on each call. A license that expired an hour ago gives minus one
  // hour, so it counts as expired. At exactly zero it is not yet expired.
  val durationUntilExpiration = this.expiresOn - Clock.System.now()
  return AipLicenseUiModel(
    licenseId = this.licenseId,
    licenseType = when (this.productType) {
      // The trial flag only matters for AIP. AIPEAP always maps to the EAP trial.
      AIP -> if (this.isTrial) AiProTrial else AiPro
      AIPEAP -> AiProTrialForEapIde
      AIPU -> AiProUltimate
      AIF -> AiFreeTier
    },
    isIndividual = this.isIndividual,
    isToAppendIdeName = isToAppendIdeName,
    licensedToName = this.licensedTo,
    expiresOn = this.expiresOn,
    durationUntilExpiration = durationUntilExpiration,
    isExpired = durationUntilExpiration.isNegative(),
    isActive = isActive,
  )
}
