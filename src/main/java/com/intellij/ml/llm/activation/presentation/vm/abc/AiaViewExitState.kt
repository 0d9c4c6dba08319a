/*
 * Four exit states, two allowing exit, which proceedOncePossible reads through isExitPossible.
 */
package com.intellij.ml.llm.activation.presentation.vm.abc

enum class AiaViewExitState(val isExitPossible: Boolean) {
    NoExitThisIsIntendedDestination(false),
    NoExitThisIsUnfinishedActivation(false),
    ExitMustProceedToActivation(true),
    ExitMayProceedToDestination(true),
}
