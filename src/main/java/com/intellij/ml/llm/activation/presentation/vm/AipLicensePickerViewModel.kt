/*
 * View-model contract for the license picker, pairing its UI state and intents with a separate
 * refresh-request view-model.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModel

interface AipLicensePickerViewModel : AiaViewModel<AipLicensePickerUi, AipLicensePickerIntent> {
  val refreshRequestViewModel: AipLicenseRequestViewModel
}
