package com.intellij.ml.llm.activation.presentation.vm.abc

/**
 * Used as a marker for strongly typed intents of specific child view models.
 */
interface AiaIntent
