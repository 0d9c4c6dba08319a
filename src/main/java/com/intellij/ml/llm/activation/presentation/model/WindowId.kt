/*
 * Wraps a window's string identifier in an inline class: distinct type, plain String at runtime.
 */
package com.intellij.ml.llm.activation.presentation.model

@JvmInline
value class WindowId(val value: String) {
  /**
   * Empty companion gives extension functions a WindowId receiver to attach to.
   */
  companion object
}
