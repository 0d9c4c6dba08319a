/*
 * Drives the account login screen: it tracks a login phase in the UI state and runs OAuth login
 * through JbaUserRepository. Construction builds a nested AI-flag view model, mirrors whether its
 * state is AiDisabled into the UI state, and then emits one starting intent. Intents run through
 * handleIntentLatest, which leads either to the idle phase, where OAuth providers are fetched, or
 * to a login attempt. A successful login pauses briefly and then calls viewExit.proceed().
 */
@file:JvmName("JbaUserLoginViewModelKt")

package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.JbaOAuthMode
import com.intellij.ml.llm.activation.data.model.JbaOAuthMode.JbaOAuthAuto
import com.intellij.ml.llm.activation.data.model.JbaOAuthMode.JbaOAuthManual
import com.intellij.ml.llm.activation.data.model.JbaOAuthProviderId
import com.intellij.ml.llm.activation.data.model.result.JbaUserLoginResult
import com.intellij.ml.llm.activation.data.repos.IdeBuildInfoRepository
import com.intellij.ml.llm.activation.data.repos.JbaUserRepository
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagUiState
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// Logger named after the class that holds this file's top-level declarations
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

class JbaUserLoginViewModelImpl(
  viewModelScope: CoroutineScope,
  viewExit: AiaViewExit,
  isAutoStartLogin: Boolean = false,
  private val jbaUserRepository: JbaUserRepository = JbaUserRepository.getInstance(),
  ideLicenseAiAllowanceStepFlow: Flow<IdeLicenseAiAllowanceStep>,
  ideBuildInfoRepository: IdeBuildInfoRepository = IdeBuildInfoRepository.getInstance(),
) :
  AiaViewModelBase<JbaUserLoginUi, JbaUserLoginIntent>(
    viewModelScope,
    viewExit,
    JbaUserLoginUi.Initial.copy(
      isCommunityIde = ideBuildInfoRepository.isCommunityEdition()
    ),
    LOG
  ), JbaUserLoginViewModel {
  // The callback passed to the nested AI-flag view model feeds a LogIn intent built with no
  // arguments back into this model's own intent stream.
  override val aiFlagViewModel: IdeLicenseAiFlagViewModel = IdeLicenseAiFlagViewModelImpl(
    viewModelScope,
    viewExit,
    ideLicenseAiAllowanceStepFlow,
    { emitIntent(JbaUserLoginIntent.LogIn()) }
  )

  init {
    viewModelScope.launch {
      // Runs for as long as viewModelScope lives; collectLatest lets a newer AI-flag state replace
      // an update that has not finished.
      aiFlagViewModel.uiState.collectLatest { aiFlagUiState ->
        updateUi {
          it.copy(isAiDisabled = aiFlagUiState is IdeLicenseAiFlagUiState.AiDisabled)
        }
      }
    }
    // Only one starting intent is emitted: either straight into automatic OAuth or into the idle
    // phase that loads providers.
    if (isAutoStartLogin)
      emitIntent(InitialLogIn)
    else
      emitIntent(InitialIdle)
  }

  // Private intent objects, so only this class can emit the two starting intents.
  private data object InitialIdle : JbaUserLoginIntent.Internal

  private data object InitialLogIn : JbaUserLoginIntent.Internal

  // Write-only: reading it throws, and each assignment copies the value into the UI state, so the
  // current phase is held only there.
  private var phase: JbaUserLoginPhaseUi
    get() = error("Must not be read")
    set(value) {
      updateUi { it.copy(phase = value) }
    }

  override suspend fun handleIntentLatest(intent: JbaUserLoginIntent): Unit = when (intent) {
    InitialIdle -> idle()
    InitialLogIn -> login(JbaOAuthAuto)
    is JbaUserLoginIntent.LogIn ->
      login(JbaOAuthAuto, authProviderId = intent.authProviderId)

    JbaUserLoginIntent.LogInManualToken -> login(JbaOAuthManual)
  }

  private suspend fun idle() {
    phase =
      JbaUserLoginPhaseUi.Idle()
    val authProviders = jbaUserRepository.getOAuthProviders()
    phase =
      JbaUserLoginPhaseUi.Idle(
        authProviders
      )
  }

  private suspend fun login(mode: JbaOAuthMode, authProviderId: String? = null) {
    phase =
      JbaUserLoginPhaseUi.LoggingIn
    // A null id stays null and reaches loginToJba unchanged.
    val providerId = authProviderId?.let { JbaOAuthProviderId(it) }
    when (val loginResult = jbaUserRepository.loginToJba(mode, providerId)) {
      // Cancelling returns to idle, which fetches the providers again.
      JbaUserLoginResult.Cancellation ->
        idle()

      is JbaUserLoginResult.Failure.ErrorResponse ->
        phase =
          JbaUserLoginPhaseUi.Failure(loginResult.errorMessage)

      is JbaUserLoginResult.Failure.Internal ->
        phase =
          JbaUserLoginPhaseUi.InternalError

      is JbaUserLoginResult.Success -> {
        phase =
          JbaUserLoginPhaseUi.Success(loginResult.jbaUser.presentableName)
        // The pause keeps the success name visible before the view exits.
        delay(AiaViewModelConstants.delayBeforeAutomaticConfirmation)
        viewExit.proceed()
      }
    }
  }
}
