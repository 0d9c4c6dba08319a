package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

/**
 * Ties the generic view model to the pending-activation state and its single intent.
 */
interface ActivationPendingViewModel : AiaViewModel<ActivationPendingUi, ActivationPendingIntent>
