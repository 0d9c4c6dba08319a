package com.intellij.ml.llm.activation.presentation.vm.abc

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * U : Any keeps uiState non-null; the model also accepts intents as an AiaIntentSink of I.
 */
interface AiaViewModel<U : Any, I : AiaIntent> : AiaIntentSink<I> {
    /**
     * Must emit user-visible state updates
     * should be changed only in this view model
     * provide a way to:
     * - obtain necessary data using `intentSink`
     * - be observed for corresponding changes in UI
     */
    val uiState: StateFlow<U>
    val intentFlow: SharedFlow<I>
}
