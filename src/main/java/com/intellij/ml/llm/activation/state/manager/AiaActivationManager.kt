package com.intellij.ml.llm.activation.state.manager

import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.state.model.AiaActivation

interface AiaActivationManager {
  /** Snapshot state: a composition that reads it follows every change. */
  val activation: AiaActivation

  companion object : AiaServiceSupport<AiaActivationManager> by platformAccess.createServiceSupport(AiaActivationManager::class)
}
