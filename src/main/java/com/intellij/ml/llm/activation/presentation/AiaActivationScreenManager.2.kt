package com.intellij.ml.llm.activation.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.state.model.AiEnterpriseActivation
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation

import java.lang.invoke.MethodHandles

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * lookupClass() here is this file's facade class, so the logger is named after it.
 */
internal val LOG = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Null when the activation is of another kind; the supplier is only called for AiProJbaActivation.
 */
private inline fun screenIfAiProJba(activation: AiaActivation, supplier: (AiProJbaActivation) -> AiaScreen): AiaScreen? =
    if (activation !is AiProJbaActivation) null else supplier(activation)

private inline fun screenIfAiEnterprise(activation: AiaActivation, supplier: (AiEnterpriseActivation) -> AiaScreen): AiaScreen? =
    if (activation !is AiEnterpriseActivation) null else supplier(activation)

/** Remembers a single flow and pushes every new value into it. */
@Composable
internal fun <T> rememberUpdatedStateFlow(newValue: T): StateFlow<T> = remember {
    MutableStateFlow(newValue)
}.also {
    // Runs on every recomposition, but StateFlow emits nothing when the value equals the current
    // one.
    it.value = newValue
}
