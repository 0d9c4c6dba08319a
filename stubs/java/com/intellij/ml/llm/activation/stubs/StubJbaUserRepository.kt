// Stand-in for the account sign-in service: a short provider list, and every login succeeds as the
// local OS user. Nobody is logged in at start.
package com.intellij.ml.llm.activation.stubs

import com.intellij.ml.llm.activation.data.model.JbaOAuthMode
import com.intellij.ml.llm.activation.data.model.JbaOAuthProvider
import com.intellij.ml.llm.activation.data.model.JbaOAuthProviderId
import com.intellij.ml.llm.activation.data.model.JbaUser
import com.intellij.ml.llm.activation.data.model.result.JbaUserLoginResult
import com.intellij.ml.llm.activation.data.repos.JbaUserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StubJbaUserRepository : JbaUserRepository {
  private val user = MutableStateFlow<JbaUser?>(null)

  override val jbaUser: StateFlow<JbaUser?> = user.asStateFlow()

  override suspend fun getOAuthProviders() = listOf("google", "github").map { JbaOAuthProvider(JbaOAuthProviderId(it), it) }

  override suspend fun loginToJba(mode: JbaOAuthMode, providerId: JbaOAuthProviderId?): JbaUserLoginResult {
    val loggedIn = JbaUser(System.getProperty("user.name"))
    user.value = loggedIn
    return JbaUserLoginResult.Success(loggedIn)
  }
}
