/*
 * Models each login screen phase: idle with the offered OAuth providers, logging in, success with
 * an optional user name, failure with a message, or internal error.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.JbaOAuthProvider

sealed interface JbaUserLoginPhaseUi {
  data class Idle(val authProviders: List<JbaOAuthProvider> = emptyList()) : JbaUserLoginPhaseUi
  data object LoggingIn : JbaUserLoginPhaseUi
  data class Success(val userName: String?) : JbaUserLoginPhaseUi
  data class Failure(val message: String) : JbaUserLoginPhaseUi
  data object InternalError : JbaUserLoginPhaseUi
}
