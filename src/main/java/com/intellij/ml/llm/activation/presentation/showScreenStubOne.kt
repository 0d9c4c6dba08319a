/*
 * A private suspending function typed Nothing, so no call to it returns normally.
 */
package com.intellij.ml.llm.activation.presentation

private suspend fun showScreenStubOne(): Nothing {
    TODO()
}
