package com.intellij.ml.llm.activation.presentation.vm.abc

/**
 * Intention closure/action convenience wrapper
 */
internal data class AiaIntentAction<I : AiaIntent>(
    private val sink: AiaIntentSink<in I>,
    private val intent: I
) : () -> Unit {
    /**
     * Each call emits the same intent again. As a data class, actions with an equal sink and
     * intent compare equal.
     */
    override fun invoke() = sink.emitIntent(intent)
}

/**
 * Convenience extension to create strongly typed [AiaIntentAction]
 */
internal fun <I : AiaIntent> AiaIntentSink<in I>.bind(intent: I): AiaIntentAction<I> {
    return AiaIntentAction(this, intent)
}
