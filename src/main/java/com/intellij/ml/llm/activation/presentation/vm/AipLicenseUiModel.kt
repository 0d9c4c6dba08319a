/*
 * Bundles license details for display: holder, type, expiry, status flags and the time remaining
 * until expiry.
 */
package com.intellij.ml.llm.activation.presentation.vm

import kotlinx.datetime.Instant
import kotlin.time.Duration

data class AipLicenseUiModel(
  val licenseId: String,
  val licenseType: AipLicenseTypeUi,
  val isIndividual: Boolean,
  val isToAppendIdeName: Boolean,
  val licensedTo: String,
  val expiresOn: Instant,
  val isExpired: Boolean,
  val isActive: Boolean,
  val durationUntilExpiration: Duration,
) {
  /**
   * Shows only the last three id characters, e.g. "ABC12345" prints as "…345", so the full id
   * never appears in the output.
   */
  override fun toString(): String = "…${licenseId.takeLast(3)}"
}
