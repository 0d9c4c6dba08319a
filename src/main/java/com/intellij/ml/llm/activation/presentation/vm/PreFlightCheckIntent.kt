/*
 * A stateless intent object for the pre-flight check view model.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

data object PreFlightCheckIntent : AiaIntent
