package com.intellij.ml.llm.activation.state.model

/**
 * A step, or a run of steps, towards an activation: pending with P, or complete with R.
 */
interface Journey<out P : Any, out R> {
  val outcome: JourneyOutcome<P, R>
}

sealed interface JourneyOutcome<out P : Any, out R> {
  data class Incomplete<out P : Any>(val pending: P) : JourneyOutcome<P, Nothing>

  data class Complete<out R>(val result: R) : JourneyOutcome<Nothing, R>

  val isComplete: Boolean get() = this is Complete

  val isIncomplete: Boolean get() = this is Incomplete

  fun incompleteOrNull(): P? = (this as? Incomplete)?.pending

  fun getOrNull(): R? = (this as? Complete)?.result
}

/** The pending of the first incomplete step; complete when all steps given are. */
internal fun firstIncompleteOf(vararg steps: Journey<AiaActivationPending, *>?): JourneyOutcome<AiaActivationPending, Unit> =
  steps.firstNotNullOfOrNull { it?.outcome?.incompleteOrNull() }?.let { JourneyOutcome.Incomplete(it) }
  ?: JourneyOutcome.Complete(Unit)
