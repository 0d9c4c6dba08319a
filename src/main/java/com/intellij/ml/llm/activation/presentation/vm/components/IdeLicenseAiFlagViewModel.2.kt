package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import java.lang.invoke.MethodHandles
import kotlin.jvm.kotlin

/**
 * lookupClass() names this file's facade class, so the implementation in this package logs under
 * that name.
 */
internal val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)
