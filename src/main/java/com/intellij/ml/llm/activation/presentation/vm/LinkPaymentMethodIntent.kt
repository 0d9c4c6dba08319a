/*
 * Declares the three intents of the payment-method linking flow as AiaIntent values.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

enum class LinkPaymentMethodIntent : AiaIntent {
  IntentPerformRequest,
  IntentLinkPaymentMethod,
  IntentPurchase
}
