package com.intellij.ml.llm.activation.presentation.vm.abc

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.error
import com.intellij.ml.llm.activation.platform.trace

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A view model base class that handles incoming intents and manages the UI state.
 */
abstract class AiaViewModelBase<U : Any, I: AiaIntent>(
  viewModelScope: CoroutineScope,
  protected val viewExit: AiaViewExit,
  initialState: U,
  private val logger: AiaPlatformLogger,
) : AiaViewModel<U, I> {

  @JvmField
  val _uiState = MutableStateFlow(initialState)
  override val uiState: StateFlow<U> = _uiState.asStateFlow()

  /**
   * Replay of 1 lets the collector launched in init still receive an intent emitted before it
   * subscribes; older unhandled intents are dropped.
   */
  private val _intentFlow = MutableSharedFlow<I>(
    replay = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  override val intentFlow: SharedFlow<I> = _intentFlow.asSharedFlow()

  init {
    viewModelScope.launch {
      // Start handling intents
      intentFlow.collectLatest { intent ->
        try {
          logger.traceEvent(intent, "Handling intent")
          handleIntentLatest(intent)
          logger.traceEvent(intent, "Intent handling completed")
        }
        catch (t: Throwable) {
          // collectLatest cancels the running handler when a newer intent arrives, so that
          // cancellation is traced rather than reported as an error.
          if (t is CancellationException) {
            logger.traceEvent(intent, "Intent handling cancelled")
          }
          else {
            logger.error("Error while handling intent $intent", t)
          }
        }
      }
    }

    // Checked once at construction, so enabling debug logging later starts no state tracing.
    if (logger.isLogEnabled(AiaPlatformLogger.Level.LevelDebug)) {
      // For debugging
      viewModelScope.launch {
        // Start tracing the UI state
        uiState.collect { logger.traceEvent(it, "UI state updated") }
      }
    }
  }

  /**
   * **UNSAFE**! Unconditionally replaces the current UI state with the given value,
   * regardless of changes made to [ui] between reading it and updating it.
   *
   * Use this setter only for the final UI state changes where you know
   * it is the only place that could have made changes.
   */
  @get:Deprecated(level = DeprecationLevel.ERROR, message = "This property is write-only." +
                                                            " Use updateUi or updateUiIf<> instead.")
  var ui: U by _uiState::value

  /**
   * Safe pattern for incremental updates.
   * Use this in pretty much all cases where you need to update the UI state.
   */
  fun updateUi(function: (U) -> U) {
    _uiState.update(function)
  }

  protected inline fun <reified T: U> updateUiIf(function: T.() -> U) {
    // The inner return exits updateUiIf itself, leaving the state unchanged when it is not a T;
    // update may run the function again on contention.
    return _uiState.update { ui ->
      (ui as? T)?.function() ?: return
    }
  }

  override fun emitIntent(intent: I) {
    // With replay 1 and DROP_OLDEST the buffer never fills, so tryEmit always succeeds, and check
    // asserts that rule.
    check(_intentFlow.tryEmit(intent))
  }

  protected abstract suspend fun handleIntentLatest(intent: I)
}

private fun <T> AiaPlatformLogger.traceEvent(obj: T, message: String) =
  trace { "$message: $obj" }
