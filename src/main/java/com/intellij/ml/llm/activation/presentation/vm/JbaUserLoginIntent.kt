/*
 * Lists the login actions: provider login, manual token login, and a sealed group reserved for
 * internal intents.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntent

sealed interface JbaUserLoginIntent : AiaIntent {

  data class LogIn(val authProviderId: String? = null) : JbaUserLoginIntent

  data object LogInManualToken : JbaUserLoginIntent

  sealed interface Internal : JbaUserLoginIntent
}
