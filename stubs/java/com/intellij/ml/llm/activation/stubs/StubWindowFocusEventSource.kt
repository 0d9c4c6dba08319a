// Stand-in for the host IDE's window focus events: fired on demand with fire().
package com.intellij.ml.llm.activation.stubs

import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

class StubWindowFocusEventSource : WindowFocusEventSource {
  private val focusedWindows = MutableSharedFlow<WindowId>(extraBufferCapacity = 16)

  /** The window gained focus. */
  fun fire(windowId: WindowId) {
    focusedWindows.tryEmit(windowId)
  }

  override fun windowFocusEventFlow(windowId: WindowId?): Flow<Unit> =
    focusedWindows.filter { windowId == null || it == windowId }.map { }
}
