/*
 * Closed set of AI-flag states (unknown, enabled or disabled), where only the disabled case
 * carries refresh flags.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

sealed interface IdeLicenseAiFlagUiState {
  data object AiUnknown : IdeLicenseAiFlagUiState

  data object AiEnabled : IdeLicenseAiFlagUiState

  data class AiDisabled(
    val isSameStateDespiteRefresh: Boolean,
    val isRefreshing: Boolean = false,
  ) : IdeLicenseAiFlagUiState
}
