/*
 * Turns the AI assistant's activation state into the screen that one window shows, published as a
 * StateFlow built by a Molecule composition. Each recomposition reads the activation from
 * AiaActivationManager, picks a navigation destination or keeps the current one, and builds the
 * matching AiaScreen with view models remembered across recompositions. The current destination,
 * the intended destination and the AIF acknowledgement live in Compose snapshot state, so writes
 * from navigateTo or from view-model callbacks cause a recomposition. A collector launched at
 * construction starts the lazily shared flow, which then runs as long as the given scope.
 */
package com.intellij.ml.llm.activation.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot

import app.cash.molecule.RecompositionMode
import app.cash.molecule.moleculeFlow

import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.presentation.navigation.AiaNavDestination
import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseMissingViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.JbaUserLoginViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.LinkPaymentMethodViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.PreFlightCheckViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewExit
import com.intellij.ml.llm.activation.state.manager.AiaActivationManager
import com.intellij.ml.llm.activation.state.model.AiEnterpriseActivation
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationProgressing
import com.intellij.ml.llm.activation.state.model.AiaActivationRoadblocked
import com.intellij.ml.llm.activation.state.model.AiaActivationStalled
import com.intellij.ml.llm.activation.state.model.AieAllowanceStep
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending
import com.intellij.ml.llm.activation.state.model.AipLicenseChoicePending
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending
import com.intellij.ml.llm.activation.state.model.AipLicenseMissing
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending
import com.intellij.ml.llm.activation.state.model.JbaAuthPending
import com.intellij.ml.llm.activation.state.model.Journey
import com.intellij.ml.llm.activation.util.compose.DebugComposition
import com.intellij.ml.llm.activation.util.compose.checkNotInComposeSnapshot

import java.lang.invoke.MethodHandles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Inside a top-level property, the lookup class is this file's facade class, so every
 * DebugComposition call below logs under that class.
 */
internal val LOG = platformAccess.getLogger(MethodHandles.lookup().lookupClass().kotlin)

/**
 * Returns null when the activation is of another kind, so a caller can fall back with an elvis
 * operator instead of casting.
 */
private inline fun screenIfAiProJba(activation: AiaActivation, supplier: (AiProJbaActivation) -> AiaScreen): AiaScreen? =
    if (activation !is AiProJbaActivation) null else supplier(activation)

/**
 * The same pattern as screenIfAiProJba, for enterprise activations.
 */
private inline fun screenIfAiEnterprise(activation: AiaActivation, supplier: (AiEnterpriseActivation) -> AiaScreen): AiaScreen? =
    if (activation !is AiEnterpriseActivation) null else supplier(activation)

/** Remembers a single flow and pushes every new value into it. */
@Composable
internal fun <T> rememberUpdatedStateFlow(newValue: T): StateFlow<T> = remember {
    // The remember block runs only on the first composition, so one flow instance outlives
    // recompositions and its collectors stay subscribed.
    MutableStateFlow(newValue)
}.also {
    // This assignment runs on every recomposition, but MutableStateFlow drops values equal to the
    // current one, so collectors see only real changes.
    it.value = newValue
}

/**
 * The constructor is private, so instances come only from create in the companion object.
 */
internal class AiaActivationScreenManager private constructor(
  private val windowId: String,
  cs: CoroutineScope,
) : AiaScreenManager {

  /**
   * Kotlin runs init blocks and property initializers in declaration order, so this block runs
   * before the snapshot-state fields and activeScreenFlow below are set up.
   */
  init {
    checkNotInComposeSnapshot()
    AiaActivationManager.getInstance() // Initialize the activation manager before the screen states are created.
  }

  /**
   * It starts at AiaNavInitializing, which showScreen maps to null, so until a destination is
   * pushed the ActivationPending fallback is shown.
   */
  private var currentDestination: AiaNavDestination by mutableStateOf(AiaNavDestination.AiaNavInitializing)
  /**
   * Read only by activationNav, where it is compared with AiaNavAipLicensePicker, so changing it
   * to any other destination just ends the license-picker override.
   */
  private var intendedDestination: AiaNavDestination by mutableStateOf(AiaNavDestination.AiaNavMainScreen)

  // Whether the AIF agreement has been acknowledged on the license missing screen.
  private var isAifAcknowledged by mutableStateOf(false)

  /**
   * Immediate mode recomposes as soon as the snapshot state it read changes, with no frame clock,
   * and stateIn with Lazily emits AiaScreen.Initializing until the upstream starts.
   */
  override val activeScreenFlow = moleculeFlow(RecompositionMode.Immediate) {
    val activation = AiaActivationManager.getInstance().activation
    // A null result keeps whatever currentDestination holds, so a later progress marker does not
    // undo an earlier push.
    val targetScreenKind = when (val navResult = activationNav(activation)) {
      null -> {
        currentDestination // Stay on the current screen.
      }
      is AiaNavResult.NavPush -> {
        val nextDestination = navResult.destination
        // SideEffect runs only after this composition succeeds, so currentDestination is not
        // written while this same composition is still reading it.
        SideEffect {
          // Reminder: current screen changes _after_ current screen composition.
          currentDestination = nextDestination
        }
        // The new destination is used directly here, so the pushed screen appears in this pass,
        // not a recomposition later.
        nextDestination
      }
    }
    showScreen(targetScreenKind, activation)
  }.stateIn(cs, SharingStarted.Lazily, AiaScreen.Initializing)

  init {
    // This block follows the activeScreenFlow initializer, so the flow already exists, and this
    // collector keeps sharing active until cs is cancelled.
    cs.launch {
      // Start the lazily shared screen flow.
      activeScreenFlow.collect(AiaActiveScreenLogger)
    }
  }

  override fun navigateTo(intendedDestination: AiaNavDestination) {
    // A screen that calls this changes only the intended destination, never the screen currently
    // shown.
    navigateTo(intendedDestination, false)
  }

  private fun navigateTo(intendedDestination: AiaNavDestination, isForcedExit: Boolean) {
    // Both writes are applied as one snapshot, so the composition never sees the reset of
    // currentDestination without the new intent.
    Snapshot.withMutableSnapshot {
      // With currentDestination set to AiaNavInitializing, a later null result from activationNav
      // shows the ActivationPending fallback instead of the screen being left.
      if (isForcedExit) {
        // Leave the current screen immediately on a forced exit.
        currentDestination = AiaNavDestination.AiaNavInitializing
      }
      this.intendedDestination = intendedDestination
    }
  }

  @Composable
  private fun activationNav(activation: AiaActivation): AiaNavResult? {
    // HACK: Go to explicit license picker screen if possible.
    if (activation is AiProJbaActivation && intendedDestination == AiaNavDestination.AiaNavAipLicensePicker) {
      // For example, with intent set to the picker and the outcome at AipLicenseChoiceRequired,
      // the picker is pushed at once; any JbaAuthPending or an IDE-license prohibition instead
      // falls through to the normal mapping below.
      when (activation.outcome.incompleteOrNull()) {
        // NOTE: Taking precedence over intent.
        is JbaAuthPending, is IdeLicenseAiAllowancePending.IdeLicenseAiProhibited -> Unit
        else -> return AiaNavDestination.AiaNavAipLicensePicker.nav()
      }
    }

    // incompleteOrNull yields the pending state of the outcome, or null once the activation is
    // complete.
    when (val activationPending = activation.outcome.incompleteOrNull()) {
      is AiaActivationProgressing -> {
        // Ignore this progress marker and remain on the current screen.
        DebugComposition(LOG) { "AiaActivationProgressing ($activationPending) => staying on current screen" }
        return null // Stay on the current screen.
      }
      is AiaActivationStalled -> {
        DebugComposition(LOG) { "AiaActivationStalled ($activationPending) on unimplemented step => AiaNavInitializing" }
        // showScreen maps AiaNavInitializing to null, so a stalled activation ends up on the
        // ActivationPending fallback.
        return AiaNavDestination.AiaNavInitializing.nav()
      }
      is AiaActivationRoadblocked -> {
        DebugComposition(LOG) { "AiaActivationRoadblocked: $activationPending" }
        // Map the roadblock to the screen that lets the user resolve it.
        val destination = matchActivationRoadblockedToDestination(activationPending)
        // fixupDestination returns null when no redirect applies, and then the mapped destination
        // is kept.
        return (fixupDestination(destination, activation) ?: destination).nav()
      }
      // Activation complete.
      null -> {
        DebugComposition(LOG) { "AiaActivation complete => AiaNavMainScreen" }
        return AiaNavDestination.AiaNavMainScreen.nav()
      }
    }
  }

  /**
   * The when is an expression without an else branch, so every roadblocked subtype must be listed
   * here; several login-related roadblocks share the login screen.
   */
  private fun matchActivationRoadblockedToDestination(
    activationRoadblocked: AiaActivationRoadblocked,
  ): AiaNavDestination =
    when (activationRoadblocked) {
      is AieAllowanceStep.AieProhibited, is AieRestricted.AieAuthRequired -> AiaNavDestination.AiaNavAieBlocked
      is JbaAuthPending.JbaAuthRequired,
      is AipLicenseFetchPending.AipLicenseAuthRejected,
      is GrazieJbaAuthPending.GrazieJbaAuthTokenRejected,
        -> AiaNavDestination.AiaNavJbaUserLogin
      is AipLicenseMissing.AipLicenseListEmpty -> AiaNavDestination.AiaNavAipLicenseMissing
      is GrazieJbaAuthPending.GrazieJbaAuthNoLinkedPaymentMethod -> AiaNavDestination.AiaNavLinkPaymentMethod
      is AipLicenseChoicePending.AipLicenseChoiceRequired -> AiaNavDestination.AiaNavAipLicensePicker
      is IdeLicenseAiAllowancePending.IdeLicenseAiProhibited -> AiaNavDestination.AiaNavPreFlightCheck
      is AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired -> AiaNavDestination.AiaNavAipLicenseAgreement
    }

  // Redirects the license agreement screen to the AIF acknowledgement screen
  // when an AIF license was picked and its agreement is not acknowledged yet.
  private fun fixupDestination(destination: AiaNavDestination, activation: AiaActivation): AiaNavDestination? {
    // Each step of the chain returns null when a part is missing, so an unfinished license choice
    // leaves the agreement screen unchanged.
    if (destination == AiaNavDestination.AiaNavAipLicenseAgreement) {
      if (activation !is AiProJbaActivation) return null
      val licenseJourney = activation.licenseJourney ?: return null
      val licenseChoiceStep = licenseJourney.licenseChoiceStep ?: return null
      val licenseChoice = licenseChoiceStep.outcome.getOrNull() ?: return null
      if (licenseChoice.pickedLicense.productType != AipLicenseProductType.AIF) return null
      // For example, with an AIF license picked and no acknowledgement, the acknowledgement screen
      // is shown; once the view model's callback sets isAifAcknowledged, the next recomposition
      // returns to the agreement screen.
      if (isAifAcknowledged) return null
      return AiaNavDestination.AiaNavAipLicenseMissingAckAifAgreement
    }
    return null
  }

  /**
   * A branch returns null when the activation is of the wrong kind; the elvis fallback then shows
   * ActivationPending. Each branch is its own call site, so leaving a destination drops its
   * remembered view model and cancels its coroutine scope.
   */
  @Composable
  private fun showScreen(screenKind: AiaNavDestination, activation: AiaActivation): AiaScreen = when (screenKind) {
    AiaNavDestination.AiaNavInitializing -> null
    AiaNavDestination.AiaNavMainScreen -> AiaScreen.MainScreen
    AiaNavDestination.AiaNavAieBlocked -> {
      if (activation !is AiEnterpriseActivation) null else AiaScreen.AieBlocked
    }
    AiaNavDestination.AiaNavJbaUserLogin, AiaNavDestination.AiaNavJbaUserRelogin -> {
      if (activation !is AiProJbaActivation) null else {
        DebugComposition(LOG) { "JBA user login screen" }
        // rememberViewModel creates the view model only once while this branch stays composed;
        // later activations reach it only through the step flow.
        val viewModel = rememberViewModel(activation) { viewModelScope, viewExit, stepFlow ->
          JbaUserLoginViewModelImpl(
            ideLicenseAiAllowanceStepFlow = AiaAiAllowanceStepFlow(stepFlow),
            viewModelScope = viewModelScope,
            viewExit = viewExit,
          )
        }
        AiaScreen.JbaUserLogin(viewModel)
      }
    }
    // Both destinations share this branch and call site, so switching between them keeps the same
    // view model and only updates isAifAgreementAckNeeded.
    AiaNavDestination.AiaNavAipLicenseMissing, AiaNavDestination.AiaNavAipLicenseMissingAckAifAgreement -> {
      if (activation !is AiProJbaActivation) null else {
        if (screenKind == AiaNavDestination.AiaNavAipLicenseMissingAckAifAgreement) {
          DebugComposition(LOG) { "AIP license missing screen with AIF ToS acceptance button" }
        }
        else {
          DebugComposition(LOG) { "AIP license missing screen" }
        }
        // It is null when there is no license journey, and rememberViewModel then builds an exit
        // whose isIntendedDestination is false.
        val licenseFetchStep = activation.licenseJourney?.licenseFetchStep
        // Pushed on every recomposition, so the kept view model learns whether the AIF
        // acknowledgement button is needed without being recreated.
        val isAifAgreementAckNeeded = rememberUpdatedStateFlow(screenKind == AiaNavDestination.AiaNavAipLicenseMissingAckAifAgreement)
        val viewModel = rememberViewModel(licenseFetchStep) { viewModelScope, viewExit, stepFlow ->
          AipLicenseMissingViewModelImpl(
            viewModelScope,
            viewExit,
            windowId,
            { },
            stepFlow,
            { _ -> },
            isAifAgreementAckNeeded,
            {
              // Writing snapshot state triggers a recomposition in which fixupDestination stops
              // redirecting; nothing in this class sets it back to false.
              isAifAcknowledged = true
            },
          )
        }
        AiaScreen.AipLicenseMissing(viewModel)
      }
    }
    AiaNavDestination.AiaNavAipLicensePicker -> {
      if (activation !is AiProJbaActivation) null else {
        DebugComposition(LOG) { "AIP license picker screen" }
        // The whole activation is the step here, so the picker sees every change to the
        // activation.
        val viewModel = rememberViewModel(activation) { viewModelScope, viewExit, stepFlow ->
          AipLicensePickerViewModelImpl(
            viewModelScope,
            viewExit,
            windowId,
            { },
            stepFlow,
          )
        }
        AiaScreen.AipLicensePicker(viewModel)
      }
    }
    AiaNavDestination.AiaNavPreFlightCheck -> {
      if (activation !is AiProJbaActivation) null else {
        DebugComposition(LOG) { "IDE license AI allowance screen" }
        // Passed through unchanged, so the view model gets the allowance step itself as its flow.
        val aiAllowanceStep = activation.aiAllowanceStep
        val viewModel = rememberViewModel(aiAllowanceStep) { viewModelScope, viewExit, stepFlow ->
          PreFlightCheckViewModelImpl(
            ideLicenseAiAllowanceStepFlow = stepFlow,
            viewModelScope = viewModelScope,
            viewExit = viewExit,
          )
        }
        AiaScreen.PreFlightCheck(viewModel)
      }
    }
    AiaNavDestination.AiaNavAipLicenseAgreement -> {
      if (activation !is AiProJbaActivation) null else {
        DebugComposition(LOG) { "AIP license agreement screen" }
        val licenseJourney = activation.licenseJourney
        // One step flow feeds both wrappers, so loading and accepting the agreement follow the
        // same license journey.
        val viewModel = rememberViewModel(licenseJourney) { viewModelScope, _, stepFlow ->
          AipLicenseAgreementViewModelImpl(
            agreementLoadFlow = AiaAgreementLoadStepFlow(stepFlow),
            agreementAcceptFlow = AiaAgreementAcceptStepFlow(stepFlow),
            viewModelScope = viewModelScope,
          )
        }
        AiaScreen.AipLicenseAgreement(viewModel)
      }
    }
    AiaNavDestination.AiaNavLinkPaymentMethod -> {
      if (activation !is AiProJbaActivation) null else {
        DebugComposition(LOG) { "Link payment method screen" }
        val grazieJbaAuthStep = activation.grazieJbaAuthStep
        val viewModel = rememberViewModel(grazieJbaAuthStep) { viewModelScope, viewExit, stepFlow ->
          LinkPaymentMethodViewModelImpl(
            activationStepFlow = stepFlow,
            viewModelScope = viewModelScope,
            viewExit = viewExit,
          )
        }
        AiaScreen.LinkPaymentMethod(viewModel)
      }
    }
  } ?: run {
    // Ensure there's always something on screen.
    DebugComposition(LOG) { "Falling back to ActivationPending screen" }
    // Reached for AiaNavInitializing and for any destination whose activation kind does not match,
    // so the flow always emits a screen.
    val viewModel = rememberViewModel(activation) { viewModelScope, _, stepFlow ->
      ActivationPendingViewModelImpl(
        activationFlow = stepFlow,
        viewModelScope = viewModelScope,
      )
    }
    AiaScreen.ActivationPending(viewModel)
  }

  /**
   * Creates and remembers a view model bound to the given [Journey] step.
   *
   * @param step            The step that the view model depends on.
   * @param createViewModel Creates the view model from the coroutine scope, the [AiaViewExit] and a [StateFlow] of the step.
   * @return The remembered view model.
   */
  @Composable
  private inline fun <J : Journey<*, *>?, VM> rememberViewModel(
    step: J,
    crossinline createViewModel: (CoroutineScope, AiaViewExit, StateFlow<J>) -> VM,
  ): VM {
    // The scope is cancelled when this call site leaves composition, which ends the view model's
    // coroutines with its screen.
    val viewModelScope = rememberCoroutineScope()
    val stepFlow = rememberUpdatedStateFlow(step)
    val viewExit = rememberViewExitForStep(step)
    // remember has no keys, so createViewModel runs once per call site; new steps arrive through
    // stepFlow, which is why the lambda must be crossinline.
    return remember {
      createViewModel(viewModelScope, viewExit, stepFlow)
    }
  }

  @Composable
  private fun <J : Journey<*, *>?> rememberViewExitForStep(step: J): AiaViewExit {
    // Ensure the latest step is captured for forced exits.
    val currentStepState = rememberUpdatedState(newValue = step)
    // isIntendedDestination is fixed from the step at first composition. Later steps are seen
    // only through currentStepState.
    return remember {
      // isIntendedDestination is true only when the first step is non-null and already complete.
      // On exit the intent goes to the main screen; for example, a forced exit also resets
      // currentDestination, so a progressing activation then shows ActivationPending instead of
      // the stale screen.
      AiaViewExitImpl(
        currentStepState = currentStepState,
        isIntendedDestination = step != null && step.outcome.isComplete,
        onExit = { isForcedExit ->
          navigateTo(AiaNavDestination.AiaNavMainScreen, isForcedExit)
        },
      )
    }
  }

  companion object {
    /** The host's start: the screen manager of one window, running as long as [cs]. */
    fun create(windowId: String, cs: CoroutineScope): AiaScreenManager = AiaActivationScreenManager(windowId, cs)
  }
}
