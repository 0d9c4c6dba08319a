/*
 * View-model contract for the license-missing screen: AiaViewModel over its UI state and intents,
 * plus separate trial and refresh request view models.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModel

interface AipLicenseMissingViewModel : AiaViewModel<AipLicenseMissingUiState, AipLicenseMissingIntent> {
    val trialRequestViewModel: AipLicenseRequestViewModel
    val refreshRequestViewModel: AipLicenseRequestViewModel
}
