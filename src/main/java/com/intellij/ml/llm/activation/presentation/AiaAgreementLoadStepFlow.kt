/*
 * Narrows a stream of license journeys to their agreement-load step, collecting the source again
 * for every collector.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AiaAgreementLoadStepFlow(private val source: Flow<AipLicenseJourney?>) :
    Flow<AipLicenseAgreementLoadStep?> {
    override suspend fun collect(collector: FlowCollector<AipLicenseAgreementLoadStep?>) {
        source.collect(FlowCollector {
            // Each journey gives one emission: a null journey yields null, and duplicates are not
            // dropped.
            collector.emit(it?.agreementLoadStep)
        })
    }
}
