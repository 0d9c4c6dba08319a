/*
 * Extends the pre-flight check view model contract with a nested AI flag view model for the view
 * to use.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModel

interface PreFlightCheckViewModel : AiaViewModel<PreFlightCheckUiState, PreFlightCheckIntent> {
  val aiFlagViewModel: IdeLicenseAiFlagViewModel
}
