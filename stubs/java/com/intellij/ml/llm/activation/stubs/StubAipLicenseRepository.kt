// Stand-in for the account and license server. As a license server it always refuses: the
// account holds no license, every trial is denied and no agreement can be had. As billing it
// answers unpaid: the AI service reports no linked payment method.
package com.intellij.ml.llm.activation.stubs

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded

class StubAipLicenseRepository : AipLicenseRepository {
  private val accountUrl = "https://account.example"
  private val noLicense = OpFailed(AipLicenseRequestFailure.ErrorResponse("The account holds no license"))

  override suspend fun getPurchaseAipUrl() = "$accountUrl/buy/ai"

  override suspend fun getManageAccountUrl() = "$accountUrl/licenses"

  override suspend fun getPaymentMethodsUrl() = "$accountUrl/payment-methods"

  override suspend fun fetchLicenses() = OpSucceeded(emptyList<AipLicense>())

  override suspend fun requestTrial(productType: AipLicenseProductType) =
    OpFailed(AipLicenseRequestFailure.LicenseDenied(AipLicenseDeniedReason.TrialNoLinkedPaymentMethod, "A trial needs a linked payment method"))

  override suspend fun loadAgreement(license: AipLicense) = noLicense

  override suspend fun getAgreementAcceptState(license: AipLicense) = noLicense

  override suspend fun acceptAgreement(license: AipLicense) = noLicense

  override suspend fun requestAiServiceAccess() = OpFailed(GrazieJbaAuthPending.GrazieJbaAuthNoLinkedPaymentMethod)
}
