/*
 * Declares a single stateless intent for the license agreement step.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

data object AipLicenseAgreementIntent : AiaIntent
