package com.intellij.ml.llm.activation.data.model

import kotlinx.datetime.Instant

data class AipLicense(
  val licenseId: String,
  val productType: AipLicenseProductType,
  val isTrial: Boolean,
  val isIndividual: Boolean,
  val licensedTo: String,
  val expiresOn: Instant,
)

enum class AipLicenseProductType {
  AIP,
  AIPEAP,
  AIPU,
  AIF,
}

@JvmInline
value class AipLicenseId(val value: String)

/** The terms a license holder accepts before use. */
data class AipLicenseAgreement(
  val documentUrl: String,
  val acceptableUsePolicyUrl: String,
)

/** What the user chose; no active license until one is picked. */
data class AipLicensePreferences(val activeLicenseId: AipLicenseId? = null)
