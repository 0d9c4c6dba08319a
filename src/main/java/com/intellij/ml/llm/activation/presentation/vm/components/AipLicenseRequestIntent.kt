/*
 * Enumerates AiaIntent values for starting or cancelling a license request, plus account, payment,
 * organization purchase and relogin actions.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

enum class AipLicenseRequestIntent : AiaIntent {
  IntentPerformRequestInitial, IntentPerformRequest, IntentCancelRequest, IntentManageAccount, IntentLinkPaymentMethod, IntentHelpPurchasingInOrganization, IntentRelogin
}
