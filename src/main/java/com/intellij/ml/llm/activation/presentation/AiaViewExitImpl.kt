/*
 * Decides whether a screen may be left, based on the current journey step, and republishes that
 * decision as a flow.
 */
package com.intellij.ml.llm.activation.presentation

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExitState
import com.intellij.ml.llm.activation.state.model.Journey

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow

internal class AiaViewExitImpl<J : Journey<*, *>>(
    currentStepState: State<J?>,
    private val isIntendedDestination: Boolean,
    private val onExit: (isForcedExit: Boolean) -> Unit,
) : AiaViewExit {
    val currentStep: J? by currentStepState
    /**
     * A null step means no journey exists, so exit must go to activation; an incomplete outcome
     * blocks exit before the intended-destination check does; otherwise exit may proceed.
     */
    val exitStatus: AiaViewExitState
        get() =
            currentStep?.let {
                if (it.outcome.isIncomplete) AiaViewExitState.NoExitThisIsUnfinishedActivation
                else if(isIntendedDestination) AiaViewExitState.NoExitThisIsIntendedDestination
                else AiaViewExitState.ExitMayProceedToDestination
            } ?: AiaViewExitState.ExitMustProceedToActivation

    /**
     * snapshotFlow re-runs exitStatus whenever the Compose state it reads changes, emitting only
     * results that differ from the last one.
     */
    override val viewExitStateFlow: Flow<AiaViewExitState> = snapshotFlow { exitStatus }

    /** Hands over to [onExit] and then suspends until cancelled. */
    override suspend fun proceed(isForcedExit: Boolean): Nothing {
        onExit(isForcedExit)
        awaitCancellation()
    }

    override suspend fun back(): Nothing = TODO("Not yet implemented")
}
