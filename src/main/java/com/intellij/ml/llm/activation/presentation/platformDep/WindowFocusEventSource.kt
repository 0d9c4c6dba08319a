/*
 * Declares a platform-supplied source of window focus events that callers obtain through the
 * companion, which delegates to service support created for this interface.
 */
package com.intellij.ml.llm.activation.presentation.platformDep

import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.model.WindowId
import kotlinx.coroutines.flow.Flow

interface WindowFocusEventSource {
  /**
   * Each Unit emission marks a focus event and carries no payload; windowId is nullable.
   */
  fun windowFocusEventFlow(windowId: WindowId?): Flow<Unit>

  companion object : AiaServiceSupport<WindowFocusEventSource> by platformAccess.createServiceSupport(WindowFocusEventSource::class)
}
