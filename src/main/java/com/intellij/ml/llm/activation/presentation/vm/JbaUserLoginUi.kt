/*
 * Combines the current login phase with the AI-disabled and community-IDE flags.
 */
package com.intellij.ml.llm.activation.presentation.vm

data class JbaUserLoginUi(
  val isAiDisabled: Boolean,
  val isCommunityIde: Boolean,
  val phase: JbaUserLoginPhaseUi,
) {
  companion object {
    /**
     * Starting state: both flags false, idle phase with no providers.
     */
    val Initial: JbaUserLoginUi = JbaUserLoginUi(
      isAiDisabled = false,
      isCommunityIde = false,
      phase = JbaUserLoginPhaseUi.Idle(),
    )
  }
}
