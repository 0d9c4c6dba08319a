/*
 * Exposes the currently shown screen as a StateFlow and accepts requests to navigate toward a
 * destination.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.presentation.navigation.AiaNavDestination

import kotlinx.coroutines.flow.StateFlow

/** Determines the active Screen */
interface AiaScreenManager {
    val activeScreenFlow: StateFlow<AiaScreen>
    fun navigateTo(intendedDestination: AiaNavDestination): Unit
}
