/*
 * Enumerates the three intents IdeLicenseAiFlagViewModel takes, each an AiaIntent.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

enum class IdeLicenseAiFlagIntent : AiaIntent {
  ShowHowToEnable,
  Refresh,
  LogIn,
}
