/*
 * Logs each active screen it collects at trace level and does nothing else with the value.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.platform.trace
import kotlinx.coroutines.flow.FlowCollector

internal object AiaActiveScreenLogger : FlowCollector<AiaScreen> {
    override suspend fun emit(value: AiaScreen) {
        trace(LOG, "activeScreen: $value")
    }
}
