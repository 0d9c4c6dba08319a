package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.bind
import com.intellij.ml.llm.activation.presentation.vm.util.AiaWidgetUiProperties

/**
 * UI representation of the generic widget that can be activated
 */
data class AiaWidgetUi(
  val action: () -> Unit,
  override val isVisible: Boolean = true,
  override val isEnabled: Boolean = true,
) : AiaWidgetUiProperties {
  /**
   * A single flag sets both visibility and enabled state, so passing false yields a widget that is
   * hidden and disabled at once.
   */
  constructor(action: () -> Unit, isEnabledAndVisible: Boolean)
    : this(action, isVisible = isEnabledAndVisible, isEnabled = isEnabledAndVisible)

  /**
   * A widget that is in the state of waiting for binding.
   * Like if you would create the `Button` composable function,
   * but just render an empty `(Row or Surface)` composable and fill it later
   */
  data class Unbound<I : AiaIntent>(
    val sink: AiaIntentSink<in I>,
    override val isVisible: Boolean = true,
    override val isEnabled: Boolean = true,
  ) : AiaWidgetUiProperties {
    // The visibility and enabled flags carry over unchanged, so an Unbound created hidden or
    // disabled produces a bound widget in the same state.
    fun bind(intent: I): AiaWidgetUi = AiaWidgetUi(sink.bind(intent), isVisible, isEnabled)
  }
}
