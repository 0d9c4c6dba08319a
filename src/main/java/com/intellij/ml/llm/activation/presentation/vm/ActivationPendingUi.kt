/*
 * Models the activation-pending screen states: loading, ready confirmation, provisioner error with
 * message, or failure with retry.
 */
package com.intellij.ml.llm.activation.presentation.vm

sealed interface ActivationPendingUi {
  data object Loading : ActivationPendingUi
  data object ReadyConfirmation : ActivationPendingUi
  data class IdeProvisionerFailure(val errorMessage: String) : ActivationPendingUi
  /**
   * Equality compares the retry lambda by reference.
   */
  data class FailureWithRetry(val onRetry: () -> Unit) : ActivationPendingUi
}
