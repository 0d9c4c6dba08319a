/*
 * Lets a widget state whether it is shown and usable, both true unless overridden.
 */
package com.intellij.ml.llm.activation.presentation.vm.util

interface AiaWidgetUiProperties {

  val isVisible: Boolean
    get() = true

  val isEnabled: Boolean
    get() = true
}

internal val AiaWidgetUiProperties.isEnabledAndVisible: Boolean
  get() = isVisible && isEnabled
