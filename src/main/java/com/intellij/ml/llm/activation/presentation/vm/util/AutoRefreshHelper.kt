/*
 * Runs a refresh whenever one IDE window gains focus: focus events are throttled, each then waits
 * until a request may run, and the returned action is invoked, stopping after a set number of
 * refreshes.
 */
package com.intellij.ml.llm.activation.presentation.vm.util

import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.take

internal class AutoRefreshHelper(
  windowId: String,
  private val awaitReadyToPerformRequest: suspend () -> () -> Unit,
) {
  private val ideFrameActivationEventFlow: Flow<Unit> =
    WindowFocusEventSource.getInstance().windowFocusEventFlow(WindowId(windowId))

  suspend fun refreshOnIdeWindowFocus(
    throttle: Duration = AiaViewModelConstants.autoRefreshOnProjectActivationThrottle,
    maxRefreshAttempts: Int = AiaViewModelConstants.autoRefreshMaxAttempts,
  ) {
    ideFrameActivationEventFlow
      .throttle(throttle)
      .mapLatest { awaitReadyToPerformRequest() }
      .take(maxRefreshAttempts)
      .collect { performRequest -> performRequest() }
  }
}

/** Lets the first value through without delay and debounces the following ones by [duration]. */
private fun <X> Flow<X>.throttle(duration: Duration): Flow<X> {
  var isFirst = true
  // Later events pass only after 15 seconds with no newer focus event.
  return debounce {
    if (isFirst) {
      isFirst = false
      Duration.ZERO
    } else {
      duration
    }
  }
}
