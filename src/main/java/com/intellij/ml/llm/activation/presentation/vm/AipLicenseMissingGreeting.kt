/*
 * Lists the greeting variants: generic, or trial exhausted for personal or organization.
 */
package com.intellij.ml.llm.activation.presentation.vm

enum class AipLicenseMissingGreeting {
    Generic,
    TrialExhaustedPersonal,
    TrialExhaustedOrganization,
}
