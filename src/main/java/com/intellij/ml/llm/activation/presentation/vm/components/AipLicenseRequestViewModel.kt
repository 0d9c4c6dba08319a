package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpCancellation
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpNetworkFailure
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpTimeout
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpUnhandledException
import java.lang.invoke.MethodHandles

internal interface AipLicenseRequestViewModel :
  AiaViewModel<AipLicenseRequestUi, AipLicenseRequestIntent>

// Logger named after the class that holds this file's top-level declarations
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Cancellation and success both return to idle. Only OpFailed uses prevUi, which defaults to an
 * idle state without action support. Timeouts and other terminations become ReqFailure and carry
 * isRetryAllowed through.
 */
private fun OpResult<AipLicenseRequestFailure, *>.toAipLicenseRequestUi(
  prevUi: AipLicenseRequestUi = AipLicenseRequestUi.ReqIdle.noActionSupport,
  intentSink: AiaIntentSink<AipLicenseRequestIntent>,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi = when (this) {
  is OpCancellation -> AipLicenseRequestUi.ReqIdle(intentSink)
  is OpTimeout -> AipLicenseRequestUi.ReqFailure(
    intentSink = intentSink,
    failReason = AipLicenseRequestFailureReason.FailTimeout,
    isRetryAllowed = isRetryAllowed,
  )

  is OpNetworkFailure, is OpUnhandledException -> AipLicenseRequestUi.ReqFailure(
    intentSink = intentSink,
    failReason = AipLicenseRequestFailureReason.FailUnhandledException,
    isRetryAllowed = isRetryAllowed,
  )

  is OpFailed -> failure.toAipLicenseRequestUi(
    intentSink = intentSink,
    prevUi = prevUi,
    isRetryAllowed = isRetryAllowed,
  )

  is OpSucceeded -> AipLicenseRequestUi.ReqIdle(intentSink)
}

/**
 * AuthRequired ignores isRetryAllowed. A denial with a known reason becomes an attention notice
 * built on prevUi, so callers must pass the state that was shown before.
 */
private fun AipLicenseRequestFailure.toAipLicenseRequestUi(
  intentSink: AiaIntentSink<AipLicenseRequestIntent>,
  prevUi: AipLicenseRequestUi,
  isRetryAllowed: Boolean,
): AipLicenseRequestUi = when (this) {
  AipLicenseRequestFailure.AuthRequired -> AipLicenseRequestUi.ReqAuthRequired(intentSink)
  is AipLicenseRequestFailure.LicenseDenied -> when (val deniedReason = reason) {
    // A denial with no reason falls back to a generic error that uses the denial message.
    null -> AipLicenseRequestUi.ReqFailure(
      intentSink = intentSink,
      failReason = AipLicenseRequestFailureReason.FailError(message),
      isRetryAllowed = isRetryAllowed,
    )

    else -> when (deniedReason) {
      // Of the notices, only this one takes isRetryAllowed.
      AipLicenseDeniedReason.PersonalTosNotAccepted -> AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted(
        intentSink,
        isRetryAllowed
      )

      AipLicenseDeniedReason.TrialNoLinkedPaymentMethod -> AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod(
        intentSink
      )

      AipLicenseDeniedReason.TrialMaxCountExceeded -> AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod(
        intentSink
      )
    }.let { attentionNotice ->
      AipLicenseRequestUi.ReqAttentionNeeded.forAttentionNotice(
        intentSink,
        attentionNotice,
        prevUi
      )
    }
  }

  is AipLicenseRequestFailure.ErrorResponse -> {
    AipLicenseRequestUi.ReqFailure(
      intentSink = intentSink,
      failReason = AipLicenseRequestFailureReason.FailError(this.errorMessage),
      isRetryAllowed = isRetryAllowed,
    )
  }
}
