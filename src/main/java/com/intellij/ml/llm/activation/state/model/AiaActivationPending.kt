/*
 * Classifies why an activation is not yet complete. Each concrete value belongs to its step's own
 * sealed interface and also to one kind: progressing, stalled or roadblocked. Code can therefore
 * branch on the step, on the kind, or on both. Stalled values built on AiaActivationStalledOp
 * carry the failed operation's result and a lambda that starts the operation again.
 */
package com.intellij.ml.llm.activation.state.model

import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult

/**
 * Why an activation is not complete: an operation runs, stalled, or the user has to act.
 */
sealed interface AiaActivationPending

/**
 * Marks a value meaning a check or request is still running, such as fetching licenses or reading
 * the agreement's accept state.
 */
sealed interface AiaActivationProgressing : AiaActivationPending

/**
 * Implemented by AiaActivationStalledOp and by AieFailure; only the former can be retried from the
 * value itself.
 */
sealed interface AiaActivationStalled : AiaActivationPending

/**
 * Marks a value that stays until the user acts, for example logging in, choosing a license or
 * accepting an agreement.
 */
sealed interface AiaActivationRoadblocked : AiaActivationPending

/** An automatic operation ended without the answer it needs; [retryNow] runs it again. */
sealed class AiaActivationStalledOp<Err>(
  val result: OpResult<Err, *>,
  private val retry: () -> OpHandle<Err>,
) : AiaActivationStalled {
  /**
   * Each call invokes the stored lambda again and returns whatever handle it gives; this value
   * keeps its old result.
   */
  fun retryNow(): OpHandle<Err> = retry()

  /**
   * This is not a data class, so toString is written out: an AiaActivationStalledStep holding
   * OpTimeout prints as AiaActivationStalledStep(OpTimeout).
   */
  override fun toString() = "${this::class.simpleName}($result)"

  /** Any step's operation but the agreement load, which has its own. */
  class AiaActivationStalledStep<Err>(result: OpResult<Err, *>, retry: () -> OpHandle<Err>) :
    AiaActivationStalledOp<Err>(result, retry)
}

/** Checking whether somebody is logged in. */
data object AiaActivationInitializing : AiaActivationProgressing

sealed interface JbaAuthPending : AiaActivationPending {
  data object JbaAuthRequired : JbaAuthPending, AiaActivationRoadblocked
}

sealed interface IdeLicenseAiAllowancePending : AiaActivationPending {
  data object IdeLicenseAiAllowanceChecking : IdeLicenseAiAllowancePending, AiaActivationProgressing

  data object IdeLicenseAiProhibited : IdeLicenseAiAllowancePending, AiaActivationRoadblocked
}

sealed interface AipLicenseFetchPending : AiaActivationPending {
  data object AipLicenseFetching : AipLicenseFetchPending, AiaActivationProgressing

  data object AipLicenseAuthRejected : AipLicenseFetchPending, AiaActivationRoadblocked
}

sealed interface AipLicenseMissing : AiaActivationPending {
  data object AipLicenseListEmpty : AipLicenseMissing, AiaActivationRoadblocked
}

sealed interface AipLicenseChoicePending : AiaActivationPending {
  data object AipLicenseChoiceRequired : AipLicenseChoicePending, AiaActivationRoadblocked
}

sealed interface AipLicenseAgreementLoadPending : AiaActivationPending {
  data object AipLicenseAgreementLoading : AipLicenseAgreementLoadPending, AiaActivationProgressing

  /**
   * Also an AipLicenseAgreementLoadPending, so the agreement load step's narrower outcome type can
   * hold this stalled value.
   */
  class AipLicenseAgreementLoadFailure(
    result: OpResult<AipLicenseRequestFailure, *>,
    retry: () -> OpHandle<AipLicenseRequestFailure>,
  ) : AiaActivationStalledOp<AipLicenseRequestFailure>(result, retry), AipLicenseAgreementLoadPending
}

sealed interface AipLicenseAgreementAcceptPending : AiaActivationPending {
  sealed interface AipLicenseAgreementAcceptRequired : AipLicenseAgreementAcceptPending, AiaActivationRoadblocked {
    data object AipLicenseEndUserMayAcceptAgreementFirstTime : AipLicenseAgreementAcceptRequired

    data object AipLicenseEndUserMayAcceptAgreementUpdatedVersion : AipLicenseAgreementAcceptRequired

    data object AipLicenseEndUserHasToAskAdminToAcceptAgreement : AipLicenseAgreementAcceptRequired

    data object AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser : AipLicenseAgreementAcceptRequired
  }

  data object AipLicenseAgreementAcceptStateInitializing : AipLicenseAgreementAcceptPending, AiaActivationProgressing
}

sealed interface GrazieJbaAuthPending : AiaActivationPending {
  data object GrazieJbaAuthRequesting : GrazieJbaAuthPending, AiaActivationProgressing

  data object GrazieJbaAuthTokenRejected : GrazieJbaAuthPending, AiaActivationRoadblocked

  data object GrazieJbaAuthNoLinkedPaymentMethod : GrazieJbaAuthPending, AiaActivationRoadblocked
}

/**
 * A plain object used only as a namespace; AieProhibited implements roadblocked but no
 * step-specific pending interface.
 */
object AieAllowanceStep {
  data object AieProhibited : AiaActivationRoadblocked
}

sealed interface AieRestricted : AiaActivationPending {
  data object AieAuthRequired : AieRestricted, AiaActivationRoadblocked

  /**
   * Stalled with only a message: unlike AiaActivationStalledOp it carries no retry.
   */
  data class AieFailure(val errorMessage: String) : AieRestricted, AiaActivationStalled
}
