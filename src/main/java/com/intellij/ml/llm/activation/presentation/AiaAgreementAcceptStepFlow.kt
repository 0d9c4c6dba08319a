/*
 * Narrows a stream of license journeys to their agreement-accept step, collecting the source again
 * for every collector.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AiaAgreementAcceptStepFlow(private val source: Flow<AipLicenseJourney?>) :
    Flow<AipLicenseAgreementAcceptStep?> {
    override suspend fun collect(collector: FlowCollector<AipLicenseAgreementAcceptStep?>) {
        source.collect(FlowCollector {
            // A null journey becomes null, and repeated or null values pass through unfiltered.
            collector.emit(it?.agreementAcceptStep)
        })
    }
}
