/*
 * Drives a license picker screen: it lists the user's fetched licenses, marks the picked one, and
 * leaves the view once a license is active. The activation state flow is the single source for the
 * list and the active mark, while a child request view model fetches licenses and its state is
 * copied into this UI. Intents either open account or purchase pages in a browser or store a new
 * preferred license id. Construction must finish the init block before the screen is usable,
 * because that block starts the three collectors and, if the request is idle, triggers the first
 * fetch.
 */
@file:JvmName("AipLicensePickerViewModelKt")

package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseId
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIF
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIP
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIPEAP
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType.AIPU
import com.intellij.ml.llm.activation.data.repos.AipLicensePreferencesRepository
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.data.repos.IdeBuildInfoRepository
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiFreeTier
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiPro
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiProTrial
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiProTrialForEapIde
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseTypeUi.AiProUltimate
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaIntentSink
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.presentation.vm.components.aipLicensePurchaseRefreshHelper
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModel
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.presentation.vm.util.AutoRefreshHelper
import com.intellij.ml.llm.activation.state.model.AipLicenseChoicePending
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

// Logger named after this file's facade class.
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Reads only the flow's current value, so the result is a snapshot taken when called; later
 * emissions do not change it.
 */
private fun StateFlow<AiProJbaActivation>.isLicenseChoiceRequired(): Boolean =
  value.outcome.incompleteOrNull() is AipLicenseChoicePending.AipLicenseChoiceRequired

private fun AipLicense.toUiModel(
  isActive: Boolean,
  isToAppendIdeName: Boolean,
): AipLicenseUiModel {
  // Measured once at mapping time, so isExpired and the remaining duration stay fixed until the
  // activation flow emits again and the list is rebuilt.
  val durationUntilExpiration = this.expiresOn - Clock.System.now()
  return AipLicenseUiModel(
    licenseId = this.licenseId,
    licenseType = when (this.productType) {
      AIP -> if (this.isTrial) AiProTrial else AiPro
      AIPEAP -> AiProTrialForEapIde
      AIPU -> AiProUltimate
      AIF -> AiFreeTier
    },
    isIndividual = this.isIndividual,
    isToAppendIdeName = isToAppendIdeName,
    licensedTo = this.licensedTo,
    expiresOn = this.expiresOn,
    durationUntilExpiration = durationUntilExpiration,
    isExpired = durationUntilExpiration.isNegative(),
    isActive = isActive,
  )
}

/**
 * Repository and launcher parameters default to their getInstance values; passing other instances
 * replaces them for this view model.
 */
class AipLicensePickerViewModelImpl(
  viewModelScope: CoroutineScope,
  viewExit: AiaViewExit,
  windowId: String,
  navigateToRelogin: suspend () -> Unit,
  aiProActivationFlow: StateFlow<AiProJbaActivation>,
  private val licenseRepository: AipLicenseRepository = AipLicenseRepository.getInstance(),
  private val licensePreferencesRepository: AipLicensePreferencesRepository = AipLicensePreferencesRepository.getInstance(),
  ideBuildInfoRepository: IdeBuildInfoRepository = IdeBuildInfoRepository.getInstance(),
  private val browserLauncher: AiaBrowserLauncher = AiaBrowserLauncher.getInstance(),
) : AiaViewModelBase<AipLicensePickerUi, AipLicensePickerIntent>(
  viewModelScope = viewModelScope,
  viewExit = viewExit,
  initialState = AipLicensePickerUi.initial(AiaIntentSink.empty(), aiProActivationFlow.isLicenseChoiceRequired()),
  logger = LOG,
), AipLicensePickerViewModel {

  /**
   * Shares this view model's scope and viewExit; onRequested emits null whenever the activation
   * has no license journey or fetch step.
   */
  override val refreshRequestViewModel: AipLicenseRequestViewModel = AipLicenseRequestViewModelImpl(
    viewModelScope, viewExit,
    licenseRepository = licenseRepository,
    onRequested = aiProActivationFlow.map { it.licenseJourney?.licenseFetchStep?.onFetchRequested },
    isRetryAllowed = true,
    navigateToRelogin = navigateToRelogin,
  )

  /**
   * Watches the request view model's UI state for the window identified by windowId; purchaseAip
   * arms it.
   */
  private val purchaseHelper: AutoRefreshHelper = aipLicensePurchaseRefreshHelper(windowId, refreshRequestViewModel.uiState)

  init {
    // The super constructor cannot receive this, so the first state uses an empty intent sink and
    // is replaced here with one routing intents to this view model.
    ui = AipLicensePickerUi.initial(this, aiProActivationFlow.isLicenseChoiceRequired())

    // The predicate stays false while the refresh UI is ReqAuthRequired, even if a license is
    // already active, so an auth prompt keeps the view open.
    viewModelScope.launch {
      // Wait until we have an active license selected
      val mayProceedFlow = uiState.map {
        (it.refreshReqUi !is AipLicenseRequestUi.ReqAuthRequired) && it.activeLicenseId != null
      }
      // The AiaViewExit receiver brings proceedOncePossible into scope as a member extension.
      with(AiaViewExit) {
        viewExit.proceedOncePossible(
          predicateFlow = mayProceedFlow,
          delayBeforeProceed = AiaViewModelConstants.delayBeforeAutomaticConfirmation,
        )
      }
    }

    viewModelScope.launch {
      // Each request state is copied into refreshReqUi, which in turn feeds the mayProceed
      // predicate above.
      refreshRequestViewModel.uiState.collect { refreshState ->
        updateUi { it.copy(refreshReqUi = refreshState) }
      }
    }

    viewModelScope.launch {
      // Every emission rebuilds the whole list; licenses becomes null while the fetch step has no
      // successful outcome.
      aiProActivationFlow.collect { aiProActivation ->
        val licenseJourney = aiProActivation.licenseJourney
        val licenseChoice = licenseJourney?.licenseChoiceStep?.outcome?.getOrNull()
        val licenseList = licenseJourney?.licenseFetchStep?.outcome?.getOrNull()

        val activeLicenseId = licenseChoice?.pickedLicense?.licenseId
        val licenses = licenseList?.let { fetchedLicenses ->
          // If the list has non-AIF items, filter out the AIF ones.
          val excludeTheAifItems = fetchedLicenses.any { it.productType != AipLicenseProductType.AIF }
          if (excludeTheAifItems) {
            fetchedLicenses.filter { it.productType != AipLicenseProductType.AIF }
          }
          else {
            fetchedLicenses
          }.map {
            it.toUiModel(
              isActive = activeLicenseId != null && (it.licenseId == activeLicenseId),
              isToAppendIdeName = aiProActivation.isLicenseBuiltIntoIdeLicense(it) &&
                                ideBuildInfoRepository.getIdePlatformPrefix() == "DataSpell"
            )
          }
        }

        updateUi { it.copy(licenses = licenses) }
      }
    }

    (refreshRequestViewModel.uiState.value as? AipLicenseRequestUi.ReqIdle)?.performRequestInternal()
  }

  /**
   * Each intent maps to one action; IntentActivateLicense wraps its raw id in AipLicenseId before
   * storing it.
   */
  override suspend fun handleIntentLatest(intent: AipLicensePickerIntent) {
    when (intent) {
      AipLicensePickerIntent.IntentClose -> viewExit.proceed()
      AipLicensePickerIntent.IntentPurchase -> purchaseAip()
      AipLicensePickerIntent.IntentManageAccount -> manageAccount()
      is AipLicensePickerIntent.IntentActivateLicense -> selectLicense(AipLicenseId(intent.licenseId))
    }
  }

  private suspend fun purchaseAip() {
    val purchaseUrl = licenseRepository.getPurchaseAipUrl()
    browserLauncher.open(purchaseUrl)
    // Arming the helper after the browser opens asks for a license refresh when an IDE window
    // regains focus.
    purchaseHelper.refreshOnIdeWindowFocus()
  }

  private suspend fun manageAccount() {
    val manageAccountUrl = licenseRepository.getManageAccountUrl()
    browserLauncher.open(manageAccountUrl)
  }

  private suspend fun selectLicense(licenseId: AipLicenseId) {
    // Only the stored preference is written; this class changes the displayed list and active mark
    // only when aiProActivationFlow emits.
    licensePreferencesRepository.updateStoredPreferences { it.copy(activeLicenseId = licenseId) }
  }
}
