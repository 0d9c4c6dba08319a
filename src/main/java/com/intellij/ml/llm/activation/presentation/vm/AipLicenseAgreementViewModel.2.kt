package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import java.lang.invoke.MethodHandles

/**
 * The lookup class is this file's facade class, so the logger is named after the file without
 * spelling out a class name.
 */
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)
