/*
 * Runs a Compose presenter through Molecule to turn the activation state stream into
 * pending-screen UI states. Each activation value's incomplete outcome selects a ready, loading or
 * failure state. Stalled operations get a retry callback whose in-flight await shows loading.
 */
package com.intellij.ml.llm.activation.presentation.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import app.cash.molecule.RecompositionMode
import app.cash.molecule.moleculeFlow

import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationProgressing
import com.intellij.ml.llm.activation.state.model.AiaActivationRoadblocked
import com.intellij.ml.llm.activation.state.model.AiaActivationStalled
import com.intellij.ml.llm.activation.state.model.AiaActivationStalledOp
import com.intellij.ml.llm.activation.state.model.AieRestricted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ActivationPendingViewModelImpl(
  viewModelScope: CoroutineScope,
  activationFlow: StateFlow<AiaActivation>,
) : ActivationPendingViewModel {

  override val intentFlow: SharedFlow<ActivationPendingIntent> = MutableSharedFlow<ActivationPendingIntent>()

  /**
   * Immediate mode recomposes on each state change without a frame clock. stateIn starts
   * collecting at the first subscriber and reports Loading until the presenter emits.
   */
  override val uiState: StateFlow<ActivationPendingUi> = moleculeFlow(mode = RecompositionMode.Immediate) {
      val activation by activationFlow.collectAsState()
      // A null incomplete outcome means nothing is pending, yielding ReadyConfirmation.
      val activationPending = activation.outcome.incompleteOrNull()
      when (activationPending) {
        null -> ActivationPendingUi.ReadyConfirmation

        is AiaActivationProgressing -> ActivationPendingUi.Loading

        is AiaActivationStalled -> stalledPresenter(activationPending)

        is AiaActivationRoadblocked -> ActivationPendingUi.Loading
      }
    }
    .stateIn(viewModelScope, SharingStarted.Lazily, ActivationPendingUi.Loading)

  override fun emitIntent(intent: ActivationPendingIntent): Nothing = TODO("Not yet implemented")

  @Composable
  private fun stalledPresenter(stalled: AiaActivationStalled): ActivationPendingUi {
    // Only the operation case gets a retry callback; a provisioner failure just carries its
    // message.
    return when(stalled) {
      is AiaActivationStalledOp<*> ->
        stalledOpPresenter(stalled)

      is AieRestricted.AieFailure ->
        ActivationPendingUi.IdeProvisionerFailure(
          errorMessage = stalled.errorMessage,
        )
    }
  }

  @Composable
  private fun <Err : Any?>stalledOpPresenter(stalledOp: AiaActivationStalledOp<Err>): ActivationPendingUi {
    val scope = rememberCoroutineScope()

    // Remembered in composition, so the flag survives recompositions of this branch; while it is
    // set, Loading is returned instead of the retry state.
    var isInProgress by remember { mutableStateOf(false) }
    if (isInProgress) {
      return ActivationPendingUi.Loading
    }

    // Keyed on stalledOp and scope, so a new stalled operation gets a callback bound to it rather
    // than a stale one.
    val onRetryRequested: () -> Unit = remember(stalledOp, scope) {
      {
        // The retry starts synchronously on invocation; the coroutine only tracks its completion.
        val retryHandle = stalledOp.retryNow()

        scope.launch {
          isInProgress = true
          try {
            retryHandle.awaitOpResult()
          }
          finally {
            isInProgress = false
          }
        }
      }
    }

    return ActivationPendingUi.FailureWithRetry(onRetryRequested)
  }
}
