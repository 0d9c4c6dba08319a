/*
 * Receives typed intents. empty() returns one shared stateless object that drops every intent,
 * cast to whatever intent type the caller asks for.
 */
package com.intellij.ml.llm.activation.presentation.vm.abc

interface AiaIntentSink<I : AiaIntent> {
    fun emitIntent(intent: I)

    companion object {

        /**
         * Creates a typed no-op sink.
         */
        fun <I : AiaIntent> empty(): AiaIntentSink<I> = EmptySink as AiaIntentSink<I>

        private data object EmptySink : AiaIntentSink<AiaIntent> {
            override fun emitIntent(intent: AiaIntent) {
                // nop
            }
        }
    }
}
