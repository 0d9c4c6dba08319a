/*
 * Models the pre-flight check screen as three loading variants, a forbidden case for disabled AI,
 * and success.
 */
package com.intellij.ml.llm.activation.presentation.vm

sealed interface PreFlightCheckUiState {

  interface Loading : PreFlightCheckUiState {
    data object Generic : PreFlightCheckUiState

    data object WaitingGrazie : PreFlightCheckUiState

    data object WaitingAiFlag : PreFlightCheckUiState
  }

  enum class Forbidden : PreFlightCheckUiState {
    AiDisabled
  }

  data object Success : PreFlightCheckUiState
}
