/*
 * Binds the payment-link view model contract to its UI state and intent types.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

interface LinkPaymentMethodViewModel : AiaViewModel<LinkPaymentMethodUi, LinkPaymentMethodIntent>
