/*
 * Models a license request widget as a sealed set of immutable UI states, each holding the intent
 * sink that its buttons are bound to. The idle state starts a request by emitting an initial
 * intent. The status states and the attention state decide whether the shared perform-request
 * button shows, hiding it while their own retry or login button is visible. A new state is built
 * from the current sink, and forAttentionNotice reuses a previous attention state to report
 * whether the notice kind is unchanged.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.bind

/**
 * Represents the UI of a simplistic license request progress widget
 */
sealed class AipLicenseRequestUi {
  protected abstract val sink: AiaIntentSink<AipLicenseRequestIntent>

  /**
   * The getter builds a new widget on each read and binds IntentPerformRequest, not the initial
   * intent that ReqIdle.performRequestInternal emits.
   */
  open val performRequestAction get() = AiaWidgetUi(sink.bind(AipLicenseRequestIntent.IntentPerformRequest))

  fun toReqIdle() = ReqIdle(sink)

  data class ReqIdle internal constructor(override val sink: AiaIntentSink<AipLicenseRequestIntent>) :
    AipLicenseRequestUi() {
    @Suppress("RedundantInternalOrPrivateModifier")
    internal fun performRequestInternal() {
      sink.emitIntent(AipLicenseRequestIntent.IntentPerformRequestInitial)
    }

    companion object {
      /**
       * Idle state with an empty sink; forAttentionNotice uses it as the default previous state.
       */
      val NoActionSupport = ReqIdle(AiaIntentSink.empty())
    }
  }

  sealed class ReqStatus : AipLicenseRequestUi()

  data class ReqInProgress(
    override val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val cancelAction: AiaWidgetUi,
    override val performRequestAction: AiaWidgetUi
  ) : ReqStatus() {
    /**
     * By default the cancel button is hidden and the request button is disabled, so the request
     * button can stay visible during progress without being clickable.
     */
    constructor(
      sink: AiaIntentSink<AipLicenseRequestIntent>,
      cancelAction: AiaWidgetUi = AiaWidgetUi(sink.bind(AipLicenseRequestIntent.IntentCancelRequest), isVisible = false),
      isRequestActionVisible: Boolean = true
    ) : this(
      sink, cancelAction, AiaWidgetUi(
        sink.bind(AipLicenseRequestIntent.IntentPerformRequest),
        isVisible = isRequestActionVisible,
        isEnabled = false
      )
    )
  }

  data class ReqFailure(
    override val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val reason: AipLicenseRequestFailureReason,
    val retryAction: AiaWidgetUi
  ) : ReqStatus() {
    constructor(
      sink: AiaIntentSink<AipLicenseRequestIntent>,
      reason: AipLicenseRequestFailureReason,
      isRetryAllowed: Boolean = true
    ) : this(
      sink, reason, AiaWidgetUi(
        sink.bind(AipLicenseRequestIntent.IntentPerformRequest),
        isRetryAllowed
      )
    )

    /**
     * Exactly one of the retry button and the perform button is visible: the perform button shows
     * only when retryAction is hidden.
     */
    override val performRequestAction = super.performRequestAction.copy(isVisible = !retryAction.isVisible)
  }

  data class ReqAuthRequired(
    override val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val loginAction: AiaWidgetUi = AiaWidgetUi(sink.bind(AipLicenseRequestIntent.IntentRelogin))
  ) : ReqStatus() {
    /**
     * The login button and the perform button are never both visible.
     */
    override val performRequestAction = super.performRequestAction.copy(isVisible = !loginAction.isVisible)
  }

  data class ReqAttentionNeeded(
    override val sink: AiaIntentSink<AipLicenseRequestIntent>,
    val attentionNotice: AipLicenseAttentionNotice,
    val isSameNoticeDespiteRefresh: Boolean = false
  ) : AipLicenseRequestUi() {
    companion object {
      /**
       * If prevUi is already attention-needed, the copy keeps prevUi's sink rather than the passed
       * one, and the flag is true only when the old and new notices have the same class. Any other
       * prevUi gives a fresh state with the flag false.
       */
      internal fun forAttentionNotice(
        sink: AiaIntentSink<AipLicenseRequestIntent>,
        attentionNotice: AipLicenseAttentionNotice,
        prevUi: AipLicenseRequestUi = ReqIdle.NoActionSupport
      ) = when (prevUi) {
        is ReqAttentionNeeded -> prevUi.copy(
          attentionNotice = attentionNotice, isSameNoticeDespiteRefresh =
          attentionNotice::class == prevUi.attentionNotice::class
        )

        else -> ReqAttentionNeeded(sink, attentionNotice)
      }
    }

    /**
     * Only notices that carry a retry action hide the perform button, and only while that retry is
     * visible; other notices keep the default.
     */
    override val performRequestAction
      get() = (attentionNotice as? AipLicenseAttentionNotice.AttentionNoticeWithRetryAction)?.let { super.performRequestAction.copy(isVisible = !it.retryAction.isVisible) }
        ?: super.performRequestAction
  }
}
