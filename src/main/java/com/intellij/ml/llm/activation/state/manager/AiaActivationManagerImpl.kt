/*
 * Computes the AI activation state from the sign-in, the IDE license, the license server and the
 * stored preferences, and recomputes it whenever any of them or any running operation changes.
 * Each remote call runs in an OpSlot, which keeps the last success or failure and the running job.
 * compute() reads all slots into a step tree, and update() publishes that tree as Compose state
 * and then starts what the new state needs: loading the agreement for a newly picked license, and
 * asking for AI service access once the license journey completes. With an enterprise provisioner,
 * only the provisioner's allowance check runs. The steps carry method references back into this
 * class, so user actions re-enter the same slots.
 */
package com.intellij.ml.llm.activation.state.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.AipLicensePreferences
import com.intellij.ml.llm.activation.data.model.JbaUser
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.repos.AipLicensePreferencesRepository
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.data.repos.IdeBuildInfoRepository
import com.intellij.ml.llm.activation.data.repos.JbaUserRepository
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.state.model.AiEnterpriseActivation
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivation
import com.intellij.ml.llm.activation.state.model.AiaActivationInitializing
import com.intellij.ml.llm.activation.state.model.AiaActivationPending
import com.intellij.ml.llm.activation.state.model.AiaActivationStalledOp.AiaActivationStalledStep
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptStateInitializing
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptStep
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoading
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadStep
import com.intellij.ml.llm.activation.state.model.AipLicenseChoice
import com.intellij.ml.llm.activation.state.model.AipLicenseChoicePending.AipLicenseChoiceRequired
import com.intellij.ml.llm.activation.state.model.AipLicenseChoiceStep
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending.AipLicenseAuthRejected
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending.AipLicenseFetching
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchStep
import com.intellij.ml.llm.activation.state.model.AipLicenseJourney
import com.intellij.ml.llm.activation.state.model.AipLicenseMissing.AipLicenseListEmpty
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending.GrazieJbaAuthRequesting
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthStep
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending.IdeLicenseAiAllowanceChecking
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending.IdeLicenseAiProhibited
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import com.intellij.ml.llm.activation.state.model.JbaAuthPending.JbaAuthRequired
import com.intellij.ml.llm.activation.state.model.JourneyOutcome
import com.intellij.ml.llm.activation.state.model.JourneyOutcome.Complete
import com.intellij.ml.llm.activation.state.model.JourneyOutcome.Incomplete
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpCancellation
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpNetworkFailure
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpTimeout
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpUnhandledException

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Computes the activation from the repositories and keeps it up to date. All state below is
 * touched only on [scope], whose dispatcher runs one coroutine at a time.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class AiaActivationManagerImpl(
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)),
  private val jbaUserRepository: JbaUserRepository = JbaUserRepository.getInstance(),
  private val licenseRepository: AipLicenseRepository = AipLicenseRepository.getInstance(),
  private val preferencesRepository: AipLicensePreferencesRepository = AipLicensePreferencesRepository.getInstance(),
  private val ideBuildInfoRepository: IdeBuildInfoRepository = IdeBuildInfoRepository.getInstance(),
) : AiaActivationManager {

  /**
   * Read once, so whether a provisioner exists decides, for the object's whole life, which path
   * init starts and compute builds.
   */
  private val provisioner = ideBuildInfoRepository.getEnterpriseProvisioner()

  // Null before the first value of the user flow.
  private var jbaUser: Result<JbaUser?>? = null
  /**
   * No active license until the stored preferences flow delivers its first value.
   */
  private var preferences = AipLicensePreferences()
  /**
   * With Nothing as the error type these checks cannot be refused, only terminated (timeout,
   * network, exception).
   */
  private val aieCheck = OpSlot<Nothing, AiaActivationPending?>()
  private val aiCheck = OpSlot<Nothing, Boolean>()
  private val licenseFetch = OpSlot<AipLicenseRequestFailure, List<AipLicense>>()
  /**
   * Holds the agreement together with its accept state, since loadAgreement fetches both.
   */
  private val agreementLoad = OpSlot<AipLicenseRequestFailure, Pair<AipLicenseAgreement, AipLicenseAgreementAcceptRequired?>>()
  private val agreementAccept = OpSlot<AipLicenseRequestFailure, AipLicenseAgreementAcceptRequired?>()
  private val grazieAuth = OpSlot<GrazieJbaAuthPending, Unit>()
  // The license that the agreement slots are for, and whether the AI service was asked for it.
  private var agreementLicense: AipLicense? = null
  /**
   * Makes the automatic AI service request happen at most once per picked license; update() clears
   * it when the pick changes.
   */
  private var isGrazieAuthRequested = false

  /**
   * Initialized before init runs, so the first value sees every slot empty and the user still
   * unknown, that is initializing steps.
   */
  override var activation: AiaActivation by mutableStateOf(compute())
    private set

  init {
    if (provisioner != null) {
      // The provisioner's null answer means AI is allowed; compute turns it into Complete.
      aieCheck.start(isAutomatic = true) { OpSucceeded(provisioner.checkAiAllowance()) }
    }
    else {
      // Runs asynchronously on the scope, so the constructor does not wait for the IDE license
      // check.
      aiCheck.start(isAutomatic = true, ::checkAiAllowance)
      scope.launch {
        // The state flow gives its current value first, which replaces the null user and moves the
        // sign-in step out of initializing.
        jbaUserRepository.jbaUser.collect { user ->
          // Another login: everything asked for the previous one is asked again. Without the
          // licenses there is no pick, so update() drops the agreement and the AI service's access.
          jbaUser = Result.success(user)
          // Cancels a running fetch and drops the previous user's licenses even when the new user
          // is null and nothing is fetched.
          licenseFetch.reset()
          if (user != null) licenseFetch.start(isAutomatic = true, licenseRepository::fetchLicenses)
          update()
        }
      }
      scope.launch {
        preferencesRepository.storedPreferences.collect {
          // Only the license pick depends on the preferences; update() recomputes it and may
          // switch the agreement.
          preferences = it
          update()
        }
      }
    }
  }

  private fun update() {
    // Publishes first, then starts operations from this same value, so the steps and the
    // operations agree on the pick.
    val current = compute()
    activation = current
    val licenseJourney = (current as? AiProJbaActivation)?.licenseJourney
    // The agreement belongs to the picked license: another pick starts over from loading it.
    val pickedLicense = licenseJourney?.licenseChoiceStep?.outcome?.getOrNull()?.pickedLicense
    // Example: the pick moves from license A to B, so the agreement and access slots reset,
    // agreementLicense becomes B and B's agreement loads; a move to null (logout) resets and
    // starts nothing. AipLicense is a data class, so a refetched identical license does not
    // restart.
    if (pickedLicense != agreementLicense) {
      listOf(agreementLoad, agreementAccept, grazieAuth).forEach { it.reset() }
      agreementLicense = pickedLicense
      isGrazieAuthRequested = false
      if (pickedLicense != null) agreementLoad.start(isAutomatic = true) { loadAgreement(pickedLicense) }
    }
    // update() runs again inside every slot start, so without the flag each later update would
    // request access anew.
    if (licenseJourney?.outcome?.isComplete == true && !isGrazieAuthRequested) {
      isGrazieAuthRequested = true
      grazieAuth.start(isAutomatic = true) { licenseRepository.requestAiServiceAccess() }
    }
  }

  private fun compute(): AiaActivation {
    if (provisioner != null) {
      // Running maps to initializing, a null allowance to Complete, a pending reason to
      // Incomplete, and a termination to AieFailure with the result's text.
      return AiEnterpriseActivation(aieCheck.outcome(AiaActivationInitializing, { it?.let(::Incomplete) ?: Complete(Unit) }) {
        AieRestricted.AieFailure(it.toString())
      })
    }
    val user = jbaUser?.getOrNull()
    // A null Result means the user flow has not emitted yet; a null user inside it means nobody is
    // logged in.
    val jbaAuthOutcome = when {
      jbaUser == null -> Incomplete(AiaActivationInitializing)
      user == null -> Incomplete(JbaAuthRequired)
      else -> Complete(Unit)
    }
    // True completes the step and false shows the IDE license prohibiting AI; a timeout or
    // exception gives a stalled step whose retry reruns the check.
    val aiAllowanceStep = IdeLicenseAiAllowanceStep(
      aiCheck.outcome(IdeLicenseAiAllowanceChecking, { if (it) Complete(Unit) else Incomplete(IdeLicenseAiProhibited) }) {
        AiaActivationStalledStep(it, aiCheck::retry)
      },
      ::verifyAiAllowance,
    )
    // The license journey exists only for a logged-in user.
    val licenseJourney = if (user == null) null else computeLicenseJourney()
    // Exists only once the license journey completes. A server refusal is shown as its own pending
    // reason, and a termination as a stalled step with retry.
    val grazieJbaAuthStep = if (licenseJourney?.outcome?.isComplete != true) null else GrazieJbaAuthStep(
      grazieAuth.outcome(GrazieJbaAuthRequesting, { Complete(Unit) }) {
        when (it) {
          is OpFailed -> it.failure
          else -> AiaActivationStalledStep(it, grazieAuth::retry)
        }
      },
      ::requestAiServiceAccess,
    )
    return AiProJbaActivation(jbaAuthOutcome, aiAllowanceStep, licenseJourney, grazieJbaAuthStep, ideBuildInfoRepository::isLicenseBuiltIntoIdeLicense)
  }

  private fun computeLicenseJourney(): AipLicenseJourney {
    val licenseFetchStep = AipLicenseFetchStep(
      licenseFetch.outcome(AipLicenseFetching, { Complete(it) }) {
        // An AuthRequired refusal shows as rejected login, not as a retryable stall; every other
        // failure or termination can be retried.
        if (it == OpFailed(AipLicenseRequestFailure.AuthRequired)) AipLicenseAuthRejected
        else AiaActivationStalledStep(it, licenseFetch::retry)
      },
      trialProductType(),
      ::fetchLicenses,
      ::requestTrial,
    )
    val licenseChoiceStep = licenseFetchStep.outcome.getOrNull()?.let { licenses ->
      // The stored preference wins while its license is there; a single license needs no choice.
      val picked = licenses.firstOrNull { it.licenseId == preferences.activeLicenseId?.value } ?: licenses.singleOrNull()
      AipLicenseChoiceStep(
        when {
          picked != null -> Complete(AipLicenseChoice(picked))
          // An empty list is its own pending state, separate from needing a choice.
          licenses.isEmpty() -> Incomplete(AipLicenseListEmpty)
          else -> Incomplete(AipLicenseChoiceRequired)
        }
      )
    }
    // agreementLicense changes only in update() after compute, so for one pass a new pick can meet
    // the old license's agreement; the load step then shows loading, not the stale agreement.
    val isAgreementForPick = agreementLicense == licenseChoiceStep?.outcome?.getOrNull()?.pickedLicense
    val agreementLoadStep = if (licenseChoiceStep?.outcome?.isComplete != true) null else AipLicenseAgreementLoadStep(
      if (!isAgreementForPick) Incomplete(AipLicenseAgreementLoading)
      else agreementLoad.outcome(AipLicenseAgreementLoading, { Complete(it.first) }) {
        AipLicenseAgreementLoadFailure(it, agreementLoad::retry)
      },
      ::reloadAgreement,
    )
    // The accept step appears only after the agreement for the current pick has loaded.
    val agreementAcceptStep = agreementLoad.succeeded?.value?.takeIf { agreementLoadStep?.outcome?.isComplete == true }?.let { (agreement, loadedAcceptState) ->
      // Accepting or asking again gives the newer state; until then the one loaded with the agreement.
      val accepted = agreementAccept.succeeded
      AipLicenseAgreementAcceptStep(
        when {
          // After a successful accept the stored state is null, so the step completes. While a
          // reset or a first accept runs with no newer answer, the step shows the state as
          // initializing.
          accepted == null && agreementAccept.isRunning -> Incomplete(AipLicenseAgreementAcceptStateInitializing)
          else -> (if (accepted != null) accepted.value else loadedAcceptState)?.let(::Incomplete) ?: Complete(Unit)
        },
        agreement,
        ::acceptAgreement,
        ::resetAgreementAcceptState,
      )
    }
    return AipLicenseJourney(licenseFetchStep, licenseChoiceStep, agreementLoadStep, agreementAcceptStep)
  }

  /**
   * Sequential calls: the first refusal is returned, and an agreement is never returned without
   * its accept state.
   */
  private suspend fun loadAgreement(license: AipLicense) =
    when (val agreement = licenseRepository.loadAgreement(license)) {
      is OpFailed -> agreement
      is OpSucceeded -> when (val acceptState = licenseRepository.getAgreementAcceptState(license)) {
        is OpFailed -> acceptState
        is OpSucceeded -> OpSucceeded(agreement.value to acceptState.value)
      }
    }

  private suspend fun checkAiAllowance() = OpSucceeded(ideBuildInfoRepository.isAiAllowedByIdeLicense())

  /**
   * A manual run keeps the last answer on screen while it rechecks.
   */
  private fun verifyAiAllowance(): OpHandle<Nothing> = aiCheck.start(isAutomatic = false, ::checkAiAllowance)

  private fun fetchLicenses(): OpHandle<AipLicenseRequestFailure> =
    licenseFetch.start(isAutomatic = false, licenseRepository::fetchLicenses)

  private fun trialProductType() = if (ideBuildInfoRepository.isEap()) AipLicenseProductType.AIPEAP else AipLicenseProductType.AIP

  /**
   * Runs in the fetch slot, so it cancels a running fetch, and a refusal shows as a fetch failure.
   */
  private fun requestTrial(): OpHandle<AipLicenseRequestFailure> = licenseFetch.start(isAutomatic = false) {
    when (val trial = licenseRepository.requestTrial(trialProductType())) {
      is OpFailed -> trial
      // The granted trial is one of the account's licenses from now on.
      is OpSucceeded -> licenseRepository.fetchLicenses()
    }
  }

  private fun reloadAgreement(): OpHandle<AipLicenseRequestFailure> =
    agreementLoad.start(isAutomatic = false) { loadAgreement(pickedForAgreement()) }

  /**
   * Success stores a null accept state, which compute shows as complete without asking the server
   * again.
   */
  private fun acceptAgreement(): OpHandle<AipLicenseRequestFailure> = agreementAccept.start(isAutomatic = false) {
    when (val accepted = licenseRepository.acceptAgreement(pickedForAgreement())) {
      is OpFailed -> accepted
      is OpSucceeded -> OpSucceeded(null)
    }
  }

  /**
   * Automatic, so the previous state is cleared and the step shows initializing until the server
   * answers.
   */
  private fun resetAgreementAcceptState(): OpHandle<AipLicenseRequestFailure> = agreementAccept.start(isAutomatic = true) {
    licenseRepository.getAgreementAcceptState(pickedForAgreement())
  }

  // The agreement steps exist only once a license is picked.
  private fun pickedForAgreement() = checkNotNull(agreementLicense) { "No license picked" }

  /**
   * A manual rerun of the access request that the user triggers from the step.
   */
  private fun requestAiServiceAccess(): OpHandle<GrazieJbaAuthPending> =
    grazieAuth.start(isAutomatic = false) { licenseRepository.requestAiServiceAccess() }

  /**
   * One step's operation. An automatic run forgets the last value first; a manual run keeps it
   * unless it gets a new one. A newer run cancels the older.
   */
  private inner class OpSlot<Err, R> {
    /**
     * The last success; a failed manual run leaves it in place.
     */
    var succeeded: OpSucceeded<R>? = null
      private set
    /**
     * The last refusal or termination, shown only when there is no success and no run.
     */
    private var failed: OpResult<Err, *>? = null
    /**
     * Non-null exactly while a run of this slot is active.
     */
    private var job: Job? = null
    /**
     * Kept so that retry() can repeat the most recent operation.
     */
    private var lastOperation: (suspend () -> OpCompleted<Err, R>)? = null

    val isRunning get() = job != null

    fun start(isAutomatic: Boolean, operation: suspend () -> OpCompleted<Err, R>): OpHandle<Err> {
      // The body runs on the single-threaded scope, so this bookkeeping never interleaves with
      // compute or another slot.
      val run = scope.async {
        // A cancelled older run leaves runOp by throwing, so it skips the bookkeeping below and
        // cannot clear the newer run's job.
        job?.cancel()
        job = coroutineContext.job
        lastOperation = operation
        if (isAutomatic) {
          succeeded = null
          failed = null
        }
        // Publishes the running state before the call, for example the cleared values of an
        // automatic run.
        update()
        val result = runOp(operation)
        if (result is OpSucceeded) succeeded = result
        // A rejected login makes the licenses it fetched useless.
        else if (isAutomatic || succeeded == null || result == OpFailed(AipLicenseRequestFailure.AuthRequired)) {
          // A failure replaces the kept value for automatic runs, when nothing was kept, or on
          // AuthRequired; a failed manual refetch leaves the shown licenses in place.
          succeeded = null
          failed = result
        }
        // Cleared before the second update, so outcome() no longer reports the slot as running.
        job = null
        update()
        result
      }
      // Lets a caller await this particular run's result.
      return DeferredOpHandle(run)
    }

    /**
     * Reruns as automatic, so the failure is cleared and the step shows running again.
     */
    fun retry(): OpHandle<Err> = start(isAutomatic = true, lastOperation!!)

    /**
     * Does not publish anything; each caller runs update() afterwards.
     */
    fun reset() {
      job?.cancel()
      job = null
      succeeded = null
      failed = null
    }

    /** The value's outcome; [running] before the first answer and while an automatic run goes on. */
    fun <P : Any, V> outcome(
      running: P,
      onValue: (R) -> JourneyOutcome<P, V>,
      onFailure: (OpResult<Err, *>) -> P,
    ): JourneyOutcome<P, V> {
      // Reads both fields once, so the branches below agree.
      val value = succeeded
      val failure = failed
      return when {
        value != null -> onValue(value.value)
        // A kept value wins, even during a manual rerun. Without one, a slot that is running or
        // has never answered shows the running state; only a finished failure reaches onFailure.
        failure == null || isRunning -> Incomplete(running)
        else -> Incomplete(onFailure(failure))
      }
    }
  }

  private class DeferredOpHandle<Err>(private val deferred: Deferred<OpResult<Err, *>>) : OpHandle<Err> {
    override suspend fun awaitOpResult(): OpResult<Err, *> =
      try {
        // Waits for this run; a newer start or a reset cancels it.
        deferred.await()
      }
      catch (e: CancellationException) {
        // The caller's own cancellation goes on; the operation's becomes its result.
        currentCoroutineContext().ensureActive()
        // Reached only when the run itself was cancelled; ensureActive rethrows first if the
        // caller was cancelled instead.
        OpCancellation
      }
  }
}

private suspend fun <Err, R> runOp(operation: suspend () -> OpCompleted<Err, R>): OpResult<Err, R> =
  try {
    // Every operation is bounded by the shared network timeout.
    withTimeout(AiaViewModelConstants.networkOperationTimeout) { operation() }
  }
  catch (e: TimeoutCancellationException) {
    // TimeoutCancellationException is a CancellationException, so it must be caught before the
    // general cancellation branch.
    OpTimeout
  }
  catch (e: CancellationException) {
    // Other cancellations propagate, so the slot's bookkeeping after runOp is skipped for
    // superseded runs.
    throw e
  }
  catch (e: IOException) {
    // An IOException is treated as the network being unreachable.
    OpNetworkFailure(e)
  }
  catch (e: Exception) {
    // Any other exception becomes a result, so the slot records it and the step can offer a retry.
    OpUnhandledException(e)
  }
