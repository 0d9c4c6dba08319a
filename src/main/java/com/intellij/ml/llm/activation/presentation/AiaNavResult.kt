/*
 * Models a navigation outcome; its only variant pushes a destination, and nav() wraps a
 * destination in it.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.presentation.navigation.AiaNavDestination

sealed class AiaNavResult {
    data class NavPush(val destination: AiaNavDestination) : AiaNavResult()
}

/** pushes on the nav stack */
fun AiaNavDestination.nav(): AiaNavResult.NavPush = AiaNavResult.NavPush(this)
