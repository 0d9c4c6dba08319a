/*
 * Binds the activation-pending screen to the generic view-model contract, typed by
 * ActivationPendingUi and ActivationPendingIntent, and creates a file-private logger through
 * platform access.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

import java.lang.invoke.MethodHandles

interface ActivationPendingViewModel : AiaViewModel<ActivationPendingUi, ActivationPendingIntent>

// Logger named after this file's facade class
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)
