package com.intellij.ml.llm.activation.presentation.vm.util

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Timing limits for the activation view models. AutoRefreshHelper takes its default throttle and
 * attempt count from here.
 */
object AiaViewModelConstants {

  /** The duration for which state updates are debounced. */
  val stateDebounce = 500.milliseconds

  /** The duration to wait before automatic confirmation. */
  val delayBeforeAutomaticConfirmation = 1.seconds

  /** The duration to wait before attempting AI activation in an inactive project. */
  val delayActivationInInactiveProject = 1.seconds

  /** The maximum allowable duration for a single network operation. */
  val networkOperationTimeout = 10.seconds

  /** A timeout for waiting for the pre-flight check. */
  val waitingPreFlightCheckTimeout = 5.seconds

  val manualAccessVerificationTimeout = 4.seconds

  /**
   * The duration to wait before suggesting to cancel an ongoing operation.
   */
  val cancelOperationSuggestionDelay = 4.seconds

  /**
   * Specifies the throttle period for auto-refreshing after the IDE window receives focus.
   */
  val autoRefreshOnProjectActivationThrottle = 15.seconds

  /**
   * Specifies the maximum number of auto-refresh attempts triggered by focusing the IDE window.
   */
  val autoRefreshMaxAttempts = 5

  /**
   * Internal, unlike the other members, so only this module can read it.
   */
  internal const val howToEnableAiInOrganizationFaqUrl = "https://faq.example/aienable"
}
