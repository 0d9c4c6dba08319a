/*
 * License kinds shown in the picker; AiPro drives purchase-button visibility.
 */
package com.intellij.ml.llm.activation.presentation.vm

enum class AipLicenseTypeUi {
  AiProUltimate,
  AiPro,
  AiProTrial,
  AiProTrialForEapIde,
  AiFreeTier,
}
