/*
 * Models leaving a view: exit state is published as a flow, and proceed and back never return. The
 * helper combines that state with a caller's Boolean flow and calls proceed once both allow exit,
 * after an optional delay.
 */
package com.intellij.ml.llm.activation.presentation.vm.abc

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.debug
import com.intellij.ml.llm.activation.platform.platformAccess
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import java.lang.invoke.MethodHandles
import kotlin.time.Duration

/**
 * analog of navigation controller
 */
interface AiaViewExit {
    val viewExitStateFlow: Flow<AiaViewExitState>

    /**
     * Returns Nothing, so it must throw or suspend for good.
     */
    suspend fun proceed(isForcedExit: Boolean = false): Nothing

    suspend fun back(): Nothing

    companion object {
        // Waits until exit is possible and the predicate holds, then proceeds; never returns normally.
        suspend fun AiaViewExit.proceedOncePossible(isForcedExit: Boolean = false,
                                                    predicateFlow: Flow<Boolean> = flowOf(true),
                                                    delayBeforeProceed: Duration = Duration.ZERO): Nothing {
            viewExitStateFlow.combine(predicateFlow) { exitState, predicate ->
                exitState.isExitPossible && predicate
            }
                .distinctUntilChanged()
                .collectLatest { isExitPossible ->
                    if (isExitPossible) {
                        delay(delayBeforeProceed)
                        LOG.debug("[$this] proceeding to exit automatically")
                        proceed(isForcedExit)
                    }
                }
            // Reached only if both flows complete without proceeding; suspends until cancelled so
            // the Nothing return type holds.
            awaitCancellation()
        }
    }
}

private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)
