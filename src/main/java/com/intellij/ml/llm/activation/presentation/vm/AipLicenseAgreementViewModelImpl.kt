/*
 * Turns two step flows, one for loading the license agreement and one for accepting it, into a
 * single UI state stream. Molecule runs a composable that collects both flows as Compose state and
 * picks one presenter: the load presenter while the load step is null or incomplete, then the
 * accept presenter, and Loading once both are complete. Each presenter maps the pending outcome to
 * a UI variant whose callbacks call back into the step object to retry, accept or reset. The
 * result is shared through stateIn in the view model's scope.
 */
package com.intellij.ml.llm.activation.presentation.vm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.cash.molecule.RecompositionMode
import app.cash.molecule.moleculeFlow

import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.debug
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.util.isNullOrIncomplete
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptStateInitializing
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep

import java.lang.invoke.MethodHandles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * The property is top-level, so the lookup class is the file's facade class, not the view model
 * class.
 */
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

class AipLicenseAgreementViewModelImpl(
  viewModelScope: CoroutineScope,
  agreementLoadFlow: Flow<AipLicenseAgreementLoadStep?>,
  agreementAcceptFlow: Flow<AipLicenseAgreementAcceptStep?>,
): AipLicenseAgreementViewModel {

  override val intentFlow: SharedFlow<AipLicenseAgreementIntent> = MutableSharedFlow()

  override fun emitIntent(intent: AipLicenseAgreementIntent): Nothing = TODO("Not yet implemented")

  // Immediate mode recomposes as soon as a collected value changes, with no frame clock, and each
  // recomposition emits the value the block returns.
  override val uiState: StateFlow<AipLicenseAgreementUi> = moleculeFlow(mode = RecompositionMode.Immediate) {
    // Both flows start as null, so the first composition sees a null load step and goes through
    // the load presenter's null branch to Loading.
    val loadStep by agreementLoadFlow.collectAsState(null)
    val acceptStep by agreementAcceptFlow.collectAsState(null)
    when {
      // The order of these checks makes the accept step count only once loading is complete.
      loadStep.isNullOrIncomplete -> {
        agreementLoadPresenter(loadStep)
      }
      acceptStep.isNullOrIncomplete -> {
        agreementAcceptPresenter(acceptStep)
      }
      else -> { // both are Complete
        AipLicenseAgreementUi.Loading
      }
    }
  }.stateIn(viewModelScope, started = SharingStarted.Lazily, AipLicenseAgreementUi.Loading)


  @Composable
  private fun agreementLoadPresenter(loadStep: AipLicenseAgreementLoadStep?): AipLicenseAgreementUi {
    // loadPending is null whenever loadStep is null, because of the safe calls.
    val loadPending = loadStep?.outcome?.incompleteOrNull()
    return when (loadPending) {
      AipLicenseAgreementLoadPending.AipLicenseAgreementLoading -> {
        AipLicenseAgreementUi.Loading
      }
      is AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure -> {
        // loadPending is non-null in this branch, so loadStep cannot be null when the retry lambda
        // dereferences it.
        AipLicenseAgreementUi.LoadFailure(
          onRetry = { loadStep!!.onLoadRequested() },
        )
      }
      null -> {
        debug(LOG, "Have not reached agreement step yet or loading has already succeeded")
        // this case clears away UI showing any non-loading and non-error information.
        AipLicenseAgreementUi.Loading
      }
    }
  }

  @Composable
  private fun agreementAcceptPresenter(acceptStep: AipLicenseAgreementAcceptStep?): AipLicenseAgreementUi {
    val acceptPending = acceptStep?.outcome?.incompleteOrNull()
    return when (acceptPending) {
      AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime,
      AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementUpdatedVersion,
      AipLicenseAgreementAcceptStateInitializing,
      -> {
        // acceptPending is non-null here, so acceptStep is too; isUpdatedVersion is true only for
        // the updated-version variant, and false for first time or initializing.
        AipLicenseAgreementUi.PleaseAccept(
          termsOfServiceUrl = acceptStep!!.agreement.documentUrl,
          acceptableUsePolicyUrl = acceptStep.agreement.acceptableUsePolicyUrl,
          isUpdatedVersion = acceptPending == AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementUpdatedVersion,
          onAccept = { acceptStep.onAccepted() },
        )
      }
      AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAskAdminToAcceptAgreement -> {
        // Resetting the step to its initial state makes the flow re-evaluate whether the agreement
        // still needs acceptance.
        AipLicenseAgreementUi.PleaseAskAdmin(
          onRefresh = { acceptStep!!.onResetToInitial() },
        )
      }
      AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAcceptCustomerAgreementInBrowser -> {
        // The account URL is fetched once; until it arrives the UI stays in Loading.
        var accountUrl by remember { mutableStateOf<String?>(null) }
        // LaunchedEffect(Unit) runs once while this branch stays composed; if the branch leaves
        // composition and comes back, the remembered URL is lost and is fetched again.
        LaunchedEffect(Unit) { accountUrl = AipLicenseRepository.getInstance().getManageAccountUrl() }
        when (val url = accountUrl) {
          null -> AipLicenseAgreementUi.Loading
          else -> AipLicenseAgreementUi.PleaseAcceptInBrowser(url, onRefresh = { acceptStep!!.onResetToInitial() })
        }
      }
      AipLicenseAgreementAcceptStateInitializing -> {
        AipLicenseAgreementUi.Loading
      }
      // Both a missing accept step and a completed outcome end here and show Loading.
      null -> {
        debug(LOG, "Have not reached agreement step yet or agreement has already been accepted")
        // this case clears away UI showing any non-accepting information.
        AipLicenseAgreementUi.Loading
      }
    }
  }
}
