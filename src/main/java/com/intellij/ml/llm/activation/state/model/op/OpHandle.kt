package com.intellij.ml.llm.activation.state.model.op

/** A started operation; its result can be awaited any number of times. */
interface OpHandle<out Err> {
  suspend fun awaitOpResult(): OpResult<Err, *>
}
