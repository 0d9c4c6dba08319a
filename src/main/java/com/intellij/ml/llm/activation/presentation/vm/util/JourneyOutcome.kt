/*
 * True when there is no activation journey or its outcome is still incomplete.
 */
package com.intellij.ml.llm.activation.presentation.vm.util

import com.intellij.ml.llm.activation.state.model.AiaActivationPending
import com.intellij.ml.llm.activation.state.model.Journey

val Journey<AiaActivationPending, *>?.isNullOrIncomplete: Boolean
  get() = this == null || outcome.isIncomplete
