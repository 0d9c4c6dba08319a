package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.AipLicense

/** The whole activation of the AI feature for this user; complete when the feature may be used. */
sealed interface AiaActivation : Journey<AiaActivationPending, Unit>

/** Activation through the user's account: login, the IDE's AI allowance, a license, the AI service. */
data class AiProJbaActivation(
  val jbaAuthOutcome: JourneyOutcome<AiaActivationPending, Unit>,
  val aiAllowanceStep: IdeLicenseAiAllowanceStep,
  val licenseJourney: AipLicenseJourney?,
  val grazieJbaAuthStep: GrazieJbaAuthStep?,
  private val licenseBuiltIntoIdeLicense: (AipLicense) -> Boolean,
) : AiaActivation {
  override val outcome = firstIncompleteOf(
    object : Journey<AiaActivationPending, Unit> { override val outcome = jbaAuthOutcome },
    aiAllowanceStep,
    // Null until somebody is logged in, and the login step is incomplete then.
    licenseJourney,
    grazieJbaAuthStep,
  )

  fun isLicenseBuiltIntoIdeLicense(license: AipLicense): Boolean = licenseBuiltIntoIdeLicense(license)
}

/** Activation decided by the organization's provisioner. */
data class AiEnterpriseActivation(override val outcome: JourneyOutcome<AiaActivationPending, Unit>) : AiaActivation
