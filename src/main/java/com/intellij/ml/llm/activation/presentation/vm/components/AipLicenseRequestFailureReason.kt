/*
 * Lists the three ways a license request can fail: timeout, an error carrying a message, or an
 * unhandled exception.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

sealed interface AipLicenseRequestFailureReason {
  data object FailTimeout : AipLicenseRequestFailureReason

  data class FailError(val errorMessage: String) : AipLicenseRequestFailureReason

  data object FailUnhandledException : AipLicenseRequestFailureReason
}
