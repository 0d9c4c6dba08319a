package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

import java.lang.invoke.MethodHandles

/**
 * LinkPaymentMethodUi is the state this screen publishes; LinkPaymentMethodIntent lists the
 * actions it accepts.
 */
interface LinkPaymentMethodViewModel : AiaViewModel<LinkPaymentMethodUi, LinkPaymentMethodIntent>

// lookupClass() resolves to this file's facade class, so the logger is named after the file
internal val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)
