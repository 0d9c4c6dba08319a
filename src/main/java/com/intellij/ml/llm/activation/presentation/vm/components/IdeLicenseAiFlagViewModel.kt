/*
 * Specializes AiaViewModel to the AI-flag state and intents and adds a login-availability flag.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

interface IdeLicenseAiFlagViewModel :
  AiaViewModel<IdeLicenseAiFlagUiState, IdeLicenseAiFlagIntent> {
  val isLoginActionAvailable: Boolean
}
