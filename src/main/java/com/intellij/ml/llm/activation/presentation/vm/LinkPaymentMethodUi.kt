/*
 * Holds the payment-link screen's UI state, a flag that defaults to false.
 */
package com.intellij.ml.llm.activation.presentation.vm

data class LinkPaymentMethodUi(val isSameNoticeDespiteRefresh: Boolean = false)
