/*
 * Defines the single, payload-free intent accepted by the activation-pending view model.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

data object ActivationPendingIntent : AiaIntent
