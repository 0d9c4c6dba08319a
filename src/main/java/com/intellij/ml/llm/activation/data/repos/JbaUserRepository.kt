/*
 * Exposes the signed-in account as a state flow and lists the OAuth providers a login may use. A
 * login runs in automatic or manual mode, optionally with one provider, and reports success with
 * the user, cancellation or failure.
 */
package com.intellij.ml.llm.activation.data.repos

import com.intellij.ml.llm.activation.data.model.JbaOAuthMode
import com.intellij.ml.llm.activation.data.model.JbaOAuthProvider
import com.intellij.ml.llm.activation.data.model.JbaOAuthProviderId
import com.intellij.ml.llm.activation.data.model.JbaUser
import com.intellij.ml.llm.activation.data.model.result.JbaUserLoginResult
import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess
import kotlinx.coroutines.flow.StateFlow

/** The account sign-in. */
interface JbaUserRepository {
  /** The logged-in user, null while nobody is. */
  val jbaUser: StateFlow<JbaUser?>

  suspend fun getOAuthProviders(): List<JbaOAuthProvider>

  suspend fun loginToJba(mode: JbaOAuthMode, providerId: JbaOAuthProviderId?): JbaUserLoginResult

  companion object : AiaServiceSupport<JbaUserRepository> by platformAccess.createServiceSupport(JbaUserRepository::class)
}
