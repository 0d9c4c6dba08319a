/*
 * The license server's refusals: an authentication demand, a denial with an optional reason and a
 * message, or an error response's message.
 */
package com.intellij.ml.llm.activation.data.model.result

/** The license server's refusals. */
sealed interface AipLicenseRequestFailure {
  data object AuthRequired : AipLicenseRequestFailure

  data class LicenseDenied(val reason: AipLicenseDeniedReason?, val message: String) : AipLicenseRequestFailure

  data class ErrorResponse(val errorMessage: String) : AipLicenseRequestFailure
}

enum class AipLicenseDeniedReason {
  PersonalTosNotAccepted,
  TrialNoLinkedPaymentMethod,
  TrialMaxCountExceeded,
}
