/*
 * Drives the screen shown when no usable license is found. It builds two license-request view
 * models, one that refreshes an existing license and one that requests a trial, both fed by the
 * same fetch-step flow. Their UI states, the agreement flag and the trial product type are
 * mirrored into this model's own state. An intent from either sub-model switches which request the
 * screen treats as current. The purchase intent opens a browser and arms a refresh on window
 * focus, and the organization intent opens a FAQ page.
 */
@file:JvmName("AipLicenseMissingViewModelKt")

package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit.Companion.proceedOncePossible
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.components.aipLicensePurchaseRefreshHelper
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchStep
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * In a top-level property the lookup class is the file facade class, so the logger is named after
 * AipLicenseMissingViewModelKt as set by JvmName.
 */
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * The superclass gets a placeholder state with an empty intent sink, because `this` cannot be
 * passed in a superclass constructor argument; init swaps in the real state.
 */
internal class AipLicenseMissingViewModelImpl(
  viewModelScope: CoroutineScope,
  viewExit: AiaViewExit,
  windowId: String,
  navigateToRelogin: suspend () -> Unit,
  licenseFetchStepFlow: Flow<AipLicenseFetchStep?>,
  private val navigateToActivatedConfirmation: suspend (AipLicense) -> Unit,
  isAifAgreementAckNeededFlow: StateFlow<Boolean>,
  navigateToAifAgreement: () -> Unit,

  private val licenseRepository: AipLicenseRepository = AipLicenseRepository.getInstance(),
  private val browserLauncher: AiaBrowserLauncher = AiaBrowserLauncher.getInstance(),
) : AiaViewModelBase<AipLicenseMissingUiState, AipLicenseMissingIntent>(
  viewModelScope = viewModelScope,
  viewExit = viewExit,
  initialState = AipLicenseMissingUiState.initial(
    AiaIntentSink.empty(),
    false,
    {}
  ),
  logger = LOG
), AipLicenseMissingViewModel {

  // Each emitted fetch step is mapped to its onFetchRequested, and a null step yields null; this
  // request may be retried.
  override val refreshRequestViewModel: AipLicenseRequestViewModel = AipLicenseRequestViewModelImpl(
    viewModelScope = viewModelScope,
    viewExit = viewExit,
    licenseRepository = licenseRepository,
    onRequested = licenseFetchStepFlow.map {
      it?.onFetchRequested
    },
    isRetryAllowed = true,
    navigateToRelogin = navigateToRelogin
  )

  // Same wiring as the refresh request but reads onTrialRequested and forbids retries.
  override val trialRequestViewModel: AipLicenseRequestViewModel = AipLicenseRequestViewModelImpl(
    viewModelScope = viewModelScope,
    viewExit = viewExit,
    licenseRepository = licenseRepository,
    onRequested = licenseFetchStepFlow.map {
      it?.onTrialRequested
    },
    isRetryAllowed = false,
    navigateToRelogin = navigateToRelogin
  )

  // The helper is given the refresh request's UI flow, so a refresh triggered after purchase is
  // reported through the refresh request's state.
  private val purchaseHelper = aipLicensePurchaseRefreshHelper(
    windowId = windowId,
    refreshRequestUiFlow = refreshRequestViewModel.uiState
  )

  init {
    // Reads the agreement flag's current value once here; later changes arrive through the
    // collector launched below.
    ui = AipLicenseMissingUiState.initial(
      this,
      isAifAgreementAckNeededFlow.value,
      navigateToAifAgreement
    )

    // The predicate is true whenever the current request state is anything but ReqAuthRequired,
    // and the automatic-confirmation delay is passed along with it.
    viewModelScope.launch {
      val isNotLoginRequiredUiFlow = uiState.map {
        it.currentRequestState !is AipLicenseRequestUi.ReqAuthRequired
      }
      viewExit.proceedOncePossible(
        predicateFlow = isNotLoginRequiredUiFlow,
        delayBeforeProceed = AiaViewModelConstants.delayBeforeAutomaticConfirmation
      )
    }

    viewModelScope.launch {
      isAifAgreementAckNeededFlow.collect {  isAifAgreementAckNeeded ->
        updateUi {
          // Visibility and enabled state both follow the same flag, so the button is never shown
          // disabled.
          it.copy(aifAgreementButtonUI = it.aifAgreementButtonUI.copy(
            isVisible = isAifAgreementAckNeeded,
            isEnabled = isAifAgreementAckNeeded
          ))
        }
      }
    }

    viewModelScope.launch {
      // The intent's content is ignored; any intent from the refresh request makes Refresh the
      // current switch, and the next trial intent switches it back.
      refreshRequestViewModel.intentFlow.collect {
        updateUi {
          it.copy(_currentRequestSwitch = AipLicenseMissingUiState.RequestSwitch.Refresh)
        }
      }
    }

    viewModelScope.launch {
      trialRequestViewModel.intentFlow.collect {
        updateUi {
          it.copy(_currentRequestSwitch = AipLicenseMissingUiState.RequestSwitch.Trial)
        }
      }
    }

    viewModelScope.launch {
      // Keeps a copy of each sub-model's latest state so the screen can render from this model's
      // single state.
      refreshRequestViewModel.uiState.collect { refreshState ->
        updateUi {
          it.copy(_refreshReqUi = refreshState)
        }
      }
    }

    viewModelScope.launch {
      trialRequestViewModel.uiState.collect { trialState ->
        updateUi {
          it.copy(_trialReqUi = trialState)
        }
      }
    }

    viewModelScope.launch {
      licenseFetchStepFlow.collect {
        // A null step leaves the previous isTrialUsingAipEap value unchanged.
        val step = it ?: return@collect
        updateUi {
          it.copy(isTrialUsingAipEap = (step.trialProductType == AipLicenseProductType.AIPEAP))
        }
      }
    }

    // Start fetching an active license right away if the refresh request is idle
    (refreshRequestViewModel.uiState.value as? AipLicenseRequestUi.ReqIdle)?.performRequestInternal()
  }

  // The when is exhaustive over both intents, so adding an intent type requires a branch here.
  override suspend fun handleIntentLatest(intent: AipLicenseMissingIntent) = when (intent) {
    AipLicenseMissingIntent.IntentPurchase -> purchaseAip()
    AipLicenseMissingIntent.IntentDetailsPurchasingInOrganization -> {
      browserLauncher.open(AiaViewModelConstants.howToEnableAiInOrganizationFaqUrl)
    }

  }

  // The browser is opened before refreshOnIdeWindowFocus is called, so the refresh runs after the
  // user returns to the IDE window.
  private suspend fun purchaseAip() {
    val purchaseUrl = licenseRepository.getPurchaseAipUrl()
    browserLauncher.open(purchaseUrl)
    purchaseHelper.refreshOnIdeWindowFocus()
  }


}
