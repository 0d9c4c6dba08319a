@file:JvmName("AipLicenseMissingViewModelKt")

package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import java.lang.invoke.MethodHandles

private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)
