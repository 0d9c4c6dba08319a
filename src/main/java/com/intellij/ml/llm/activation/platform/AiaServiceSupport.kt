package com.intellij.ml.llm.activation.platform

/**
 * Gives the one registered implementation of a service interface.
 */
interface AiaServiceSupport<T : Any> {
  fun getInstance(): T
}
