/*
 * Narrows a stream of activations to their AI allowance step, collecting the source again for
 * every collector.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AiaAiAllowanceStepFlow(private val source: Flow<AiProJbaActivation>) :
    Flow<IdeLicenseAiAllowanceStep> {
    override suspend fun collect(collector: FlowCollector<IdeLicenseAiAllowanceStep>) {
        source.collect(FlowCollector {
            // Source and output are both non-null, so each activation maps straight to its step,
            // duplicates included.
            collector.emit(it.aiAllowanceStep)
        })
    }
}
