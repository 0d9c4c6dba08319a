/*
 * Models the states a license agreement screen can be in; every state except Loading carries the
 * callback the view invokes when the user acts.
 */
package com.intellij.ml.llm.activation.presentation.vm

sealed interface AipLicenseAgreementUi {

  /**
   * Carries no data, so one shared instance serves every loading state.
   */
  data object Loading : AipLicenseAgreementUi

  data class LoadFailure(val onRetry: () -> Unit) : AipLicenseAgreementUi

  data class PleaseAccept(
    val termsOfServiceUrl: String,
    val acceptableUsePolicyUrl: String,
    val isUpdatedVersion: Boolean,
    val onAccept: () -> Unit,
  ) : AipLicenseAgreementUi {
  }

  data class PleaseAcceptInBrowser(
    val accountUrl: String,
    val onRefresh: () -> Unit,
  ) : AipLicenseAgreementUi

  data class PleaseAskAdmin(
    val onRefresh: () -> Unit,
  ) : AipLicenseAgreementUi

}
