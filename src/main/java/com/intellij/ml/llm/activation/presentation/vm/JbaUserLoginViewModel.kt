/*
 * Specializes AiaViewModel to the login UI state and login intents, and also exposes a separate
 * AI-flag view model.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModel

interface JbaUserLoginViewModel : AiaViewModel<JbaUserLoginUi, JbaUserLoginIntent> {
  val aiFlagViewModel: IdeLicenseAiFlagViewModel
}
