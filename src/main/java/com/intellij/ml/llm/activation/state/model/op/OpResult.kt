package com.intellij.ml.llm.activation.state.model.op

import java.io.IOException

/**
 * Completed: the server answered, with a value or a refusal. Terminated: no answer came.
 */
sealed interface OpResult<out Err, out R> {
  sealed interface OpCompleted<out Err, out R> : OpResult<Err, R> {
    data class OpSucceeded<out R>(val value: R) : OpCompleted<Nothing, R>

    data class OpFailed<out Err>(val failure: Err) : OpCompleted<Err, Nothing>
  }

  sealed interface OpTerminated : OpResult<Nothing, Nothing> {
    data object OpCancellation : OpTerminated

    data object OpTimeout : OpTerminated

    data class OpNetworkFailure(val exception: IOException) : OpTerminated

    data class OpUnhandledException(val throwable: Throwable) : OpTerminated
  }
}
