/*
 * A private suspending function with a Nothing return type, so every call ends without returning.
 */
package com.intellij.ml.llm.activation.presentation

private suspend fun showScreenStubTwo(): Nothing {
    TODO()
}
