/*
 * Holds the license path's steps. Each step is a Journey whose outcome is either the reason it
 * waits or the value the next step builds on. Each step also carries callbacks that start its
 * operations and return an OpHandle to await. AipLicenseJourney folds the four steps into one
 * outcome.
 */
package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.state.model.op.OpHandle

/**
 * The license steps in order; a later step is null until the ones before it are complete.
 */
data class AipLicenseJourney(
  val licenseFetchStep: AipLicenseFetchStep,
  val licenseChoiceStep: AipLicenseChoiceStep?,
  val agreementLoadStep: AipLicenseAgreementLoadStep?,
  val agreementAcceptStep: AipLicenseAgreementAcceptStep?,
) : Journey<AiaActivationPending, Unit> {
  /**
   * Null steps are skipped. For example, fetch Complete, choice
   * Incomplete(AipLicenseChoiceRequired) and the later steps null gives
   * Incomplete(AipLicenseChoiceRequired). Four complete steps give Complete(Unit).
   */
  override val outcome = firstIncompleteOf(licenseFetchStep, licenseChoiceStep, agreementLoadStep, agreementAcceptStep)
}

/** The account's licenses, possibly none. */
data class AipLicenseFetchStep(
  override val outcome: JourneyOutcome<AiaActivationPending, List<AipLicense>>,
  val trialProductType: AipLicenseProductType,
  val onFetchRequested: () -> OpHandle<AipLicenseRequestFailure>,
  val onTrialRequested: () -> OpHandle<AipLicenseRequestFailure>,
) : Journey<AiaActivationPending, List<AipLicense>>

/**
 * The choice step's result; tests read the chosen license from pickedLicense.
 */
data class AipLicenseChoice(val pickedLicense: AipLicense)

/**
 * Has no callback of its own; the tests change the choice through stored preferences or a new
 * fetch.
 */
data class AipLicenseChoiceStep(
  override val outcome: JourneyOutcome<AiaActivationPending, AipLicenseChoice>,
) : Journey<AiaActivationPending, AipLicenseChoice>

/** The picked license's agreement. */
data class AipLicenseAgreementLoadStep(
  override val outcome: JourneyOutcome<AipLicenseAgreementLoadPending, AipLicenseAgreement>,
  val onLoadRequested: () -> OpHandle<AipLicenseRequestFailure>,
) : Journey<AipLicenseAgreementLoadPending, AipLicenseAgreement>

/**
 * Cannot be built without a loaded agreement, which it keeps in agreement; onResetToInitial reads
 * the accept state again, as ActivationManagerTest shows.
 */
data class AipLicenseAgreementAcceptStep(
  override val outcome: JourneyOutcome<AipLicenseAgreementAcceptPending, Unit>,
  val agreement: AipLicenseAgreement,
  val onAccepted: () -> OpHandle<AipLicenseRequestFailure>,
  val onResetToInitial: () -> OpHandle<AipLicenseRequestFailure>,
) : Journey<AipLicenseAgreementAcceptPending, Unit>

/** Whether the IDE's own license allows AI. */
data class IdeLicenseAiAllowanceStep(
  override val outcome: JourneyOutcome<AiaActivationPending, Unit>,
  val onVerifyRequested: () -> OpHandle<Nothing>,
) : Journey<AiaActivationPending, Unit>

/** The AI service's access for the account. */
data class GrazieJbaAuthStep(
  override val outcome: JourneyOutcome<AiaActivationPending, Unit>,
  val onAccessRequested: () -> OpHandle<GrazieJbaAuthPending>,
) : Journey<AiaActivationPending, Unit>
