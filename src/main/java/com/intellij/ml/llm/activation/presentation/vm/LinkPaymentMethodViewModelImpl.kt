/*
 * Handles the payment-method screen's intents. A request-access intent runs the current activation
 * step's callback and waits for its result. The link and purchase intents each fetch a URL from
 * the license repository and open it in the browser. State keeping and intent handling come from
 * AiaViewModelBase, which receives the scope, exit, default LinkPaymentMethodUi and logger.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModelBase
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthStep

import java.lang.invoke.MethodHandles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

// lookupClass() resolves to this file's facade class, so the logger is named after the file
private val LOG: AiaPlatformLogger = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * activationStepFlow is read only when access is requested, so the step current at that moment
 * decides what runs.
 */
class LinkPaymentMethodViewModelImpl(
  viewModelScope: CoroutineScope,
  viewExit: AiaViewExit,
  private val activationStepFlow: StateFlow<GrazieJbaAuthStep?>,
  private val licenseRepository: AipLicenseRepository = AipLicenseRepository.getInstance(),
  private val browserLauncher: AiaBrowserLauncher = AiaBrowserLauncher.getInstance()
) : AiaViewModelBase<LinkPaymentMethodUi, LinkPaymentMethodIntent>(
  viewModelScope,
  viewExit,
  LinkPaymentMethodUi(),
  LOG
), LinkPaymentMethodViewModel {

  override suspend fun handleIntentLatest(intent: LinkPaymentMethodIntent) {
    when (intent) {
      LinkPaymentMethodIntent.IntentPerformRequest -> requestAccess()
      LinkPaymentMethodIntent.IntentLinkPaymentMethod -> linkPaymentMethod()
      LinkPaymentMethodIntent.IntentPurchase -> purchaseAip()
    }
  }

  private suspend fun requestAccess() {
    val current = activationStepFlow.value
    // Returns without waiting when there is no current step or the step has no onAccessRequested
    // callback.
    val handle = current?.onAccessRequested?.let { it() } ?: return
    handle.awaitOpResult()
  }

  private suspend fun linkPaymentMethod() {
    // The URL is fetched before the browser opens, so a failing fetch opens nothing.
    val url = licenseRepository.getPaymentMethodsUrl()
    browserLauncher.open(url)
  }

  private suspend fun purchaseAip() {
    val url = licenseRepository.getPurchaseAipUrl()
    browserLauncher.open(url)
  }
}
