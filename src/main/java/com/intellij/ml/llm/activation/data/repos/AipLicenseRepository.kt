package com.intellij.ml.llm.activation.data.repos

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted

/**
 * The account and license server of the logged-in user. Each call gives the server's answer, a
 * value or a refusal; no answer at all is thrown (IOException for the network).
 */
interface AipLicenseRepository {
  suspend fun getPurchaseAipUrl(): String

  suspend fun getManageAccountUrl(): String

  suspend fun getPaymentMethodsUrl(): String

  suspend fun fetchLicenses(): OpCompleted<AipLicenseRequestFailure, List<AipLicense>>

  suspend fun requestTrial(productType: AipLicenseProductType): OpCompleted<AipLicenseRequestFailure, Unit>

  suspend fun loadAgreement(license: AipLicense): OpCompleted<AipLicenseRequestFailure, AipLicenseAgreement>

  /** What the user still has to do about the license's agreement; null when it is accepted. */
  suspend fun getAgreementAcceptState(license: AipLicense): OpCompleted<AipLicenseRequestFailure, AipLicenseAgreementAcceptRequired?>

  suspend fun acceptAgreement(license: AipLicense): OpCompleted<AipLicenseRequestFailure, Unit>

  /** The AI service's access for the account, refused with the reason the user has to resolve. */
  suspend fun requestAiServiceAccess(): OpCompleted<GrazieJbaAuthPending, Unit>

  companion object : AiaServiceSupport<AipLicenseRepository> by platformAccess.createServiceSupport(AipLicenseRepository::class)
}
