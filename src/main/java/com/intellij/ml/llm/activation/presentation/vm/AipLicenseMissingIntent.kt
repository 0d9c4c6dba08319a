/*
 * Singleton user intents this screen sends: purchase, or details on purchasing within an
 * organization.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

sealed interface AipLicenseMissingIntent : AiaIntent {
    data object IntentPurchase : AipLicenseMissingIntent
    data object IntentDetailsPurchasingInOrganization : AipLicenseMissingIntent
}
