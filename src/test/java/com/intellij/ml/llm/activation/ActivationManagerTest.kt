/*
 * Drives AiaActivationManagerImpl against the fakes in Fixture, changing Outside.current between
 * steps and reading the activation's first incomplete pending. Work launched on hostScope runs
 * only when the test advances the scheduler or awaits an operation's handle. The tests cover step
 * order, license choice, how operation endings map to OpResult, stalling and retry, trials, and
 * the agreement and AI service steps.
 */
package com.intellij.ml.llm.activation

import com.intellij.ml.llm.activation.data.model.AipLicenseId
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.JbaUser
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.repos.AipLicensePreferencesRepository
import com.intellij.ml.llm.activation.state.model.AiaActivationStalledOp
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementLoadPending.AipLicenseAgreementLoadFailure
import com.intellij.ml.llm.activation.state.model.AipLicenseChoicePending.AipLicenseChoiceRequired
import com.intellij.ml.llm.activation.state.model.AipLicenseFetchPending.AipLicenseAuthRejected
import com.intellij.ml.llm.activation.state.model.AipLicenseMissing.AipLicenseListEmpty
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending.IdeLicenseAiProhibited
import com.intellij.ml.llm.activation.state.model.JbaAuthPending.JbaAuthRequired
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpCancellation
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpNetworkFailure
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpTimeout
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpUnhandledException
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest

class ActivationManagerTest {
  @Test
  fun `steps come in order and the first incomplete one decides`() = runTest {
    // Nobody is logged in and AI is not allowed, so two steps would block; only the first, login,
    // is reported.
    val manager = fresh {
      user.value = null
      isAiAllowed = false
    }
    advanceUntilIdle()
    assertEquals(JbaAuthRequired, manager.activation.outcome.incompleteOrNull())
    // The license journey is absent until a user exists.
    assertNull(manager.jba.licenseJourney)

    Outside.current.user.value = JbaUser("Ann")
    advanceUntilIdle()
    assertEquals(IdeLicenseAiProhibited, manager.activation.outcome.incompleteOrNull())
    // The license fetch already ran and found no licenses, even though the allowance step before
    // it is still blocked.
    assertEquals(emptyList(), manager.jba.licenseJourney!!.licenseFetchStep.outcome.getOrNull())

    Outside.current.isAiAllowed = true
    // Awaiting the verify handle is enough: the next assertion expects the state updated without
    // advancing the scheduler.
    manager.jba.aiAllowanceStep.onVerifyRequested().awaitOpResult()
    assertEquals(AipLicenseListEmpty, manager.activation.outcome.incompleteOrNull())
  }

  @Test
  fun `the stored preference picks the license, else the only one, else the user must choose`() = runTest {
    // Two licenses and no stored preference leave the choice to the user.
    val manager = fresh { licenses = listOf(license("a"), license("b")) }
    advanceUntilIdle()
    assertEquals(AipLicenseChoiceRequired, manager.activation.outcome.incompleteOrNull())

    // Storing b as the active license settles the choice; the agreement then loads and waits for a
    // first acceptance.
    AipLicensePreferencesRepository.getInstance().updateStoredPreferences { it.copy(activeLicenseId = AipLicenseId("b")) }
    advanceUntilIdle()
    assertEquals("b", manager.jba.licenseJourney!!.licenseChoiceStep!!.outcome.getOrNull()!!.pickedLicense.licenseId)
    assertEquals(AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime, manager.activation.outcome.incompleteOrNull())

    // After a manual fetch returns only c, that one remaining license is picked although the
    // stored preference names b.
    Outside.current.licenses = listOf(license("c"))
    manager.jba.licenseJourney!!.licenseFetchStep.onFetchRequested().awaitOpResult()
    assertEquals("c", manager.jba.licenseJourney!!.licenseChoiceStep!!.outcome.getOrNull()!!.pickedLicense.licenseId)
  }

  @Test
  fun `operation outcomes map to op results`() = runTest {
    val manager = fresh()
    advanceUntilIdle()
    val fetchStep = manager.jba.licenseJourney!!.licenseFetchStep
    // Sets the fake's answer, then invokes onFetchRequested and awaits. The answer may only
    // suspend or throw, which is why it returns Nothing.
    suspend fun fetchAnswering(answer: suspend () -> Nothing) =
      fetchStep.onFetchRequested.also { Outside.current.fetchAnswer = answer }().awaitOpResult()

    assertEquals(OpSucceeded(emptyList<Any>()), fetchStep.onFetchRequested().awaitOpResult())
    // The answer never returns, so the manager's time limit ends it; on the virtual clock that
    // costs no real time.
    assertEquals(OpTimeout, fetchAnswering { awaitCancellation() })
    assertIs<OpNetworkFailure>(fetchAnswering { throw IOException("offline") })
    // An exception that is not an IOException becomes OpUnhandledException.
    assertIs<OpUnhandledException>(fetchAnswering { error("bug") })
    val refusal = AipLicenseRequestFailure.ErrorResponse("no")
    Outside.current.fetchAnswer = { OpFailed(refusal) }
    assertEquals(OpFailed(refusal), fetchStep.onFetchRequested().awaitOpResult())
    // A failed manual request keeps the licenses fetched before.
    assertEquals(AipLicenseListEmpty, manager.activation.outcome.incompleteOrNull())

    // A second request started while the first is still waiting cancels the first, whose handle
    // then reports OpCancellation.
    Outside.current.fetchAnswer = { awaitCancellation() }
    val superseded = fetchStep.onFetchRequested()
    fetchStep.onFetchRequested()
    assertEquals(OpCancellation, superseded.awaitOpResult())

    // An AuthRequired refusal becomes the roadblock AipLicenseAuthRejected.
    Outside.current.fetchAnswer = { OpFailed(AipLicenseRequestFailure.AuthRequired) }
    fetchStep.onFetchRequested().awaitOpResult()
    assertEquals(AipLicenseAuthRejected, manager.activation.outcome.incompleteOrNull())
  }

  @Test
  fun `an automatic operation that ends without an answer stalls until it is retried`() = runTest {
    // The automatic first fetch fails, so the activation stalls with the network failure as the
    // stalled value's result.
    val manager = fresh { fetchAnswer = { throw IOException("offline") } }
    advanceUntilIdle()
    val stalled = assertIs<AiaActivationStalledOp<*>>(manager.activation.outcome.incompleteOrNull())
    assertIs<OpNetworkFailure>(stalled.result)

    Outside.current.fetchAnswer = { OpSucceeded(listOf(license("a"))) }
    // retryNow starts the fetch again. With one license, that license is picked and the agreement
    // step is reached once the scheduler settles.
    stalled.retryNow().awaitOpResult()
    advanceUntilIdle()
    assertEquals(AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime, manager.activation.outcome.incompleteOrNull())
  }

  @Test
  fun `a trial is asked for the build's product and then counts as a license`() = runTest {
    // An EAP build sets the trial's product type to AIPEAP.
    val manager = fresh { isEap = true }
    advanceUntilIdle()
    val fetchStep = manager.jba.licenseJourney!!.licenseFetchStep
    assertEquals(AipLicenseProductType.AIPEAP, fetchStep.trialProductType)
    // FakeLicenseServer adds the trial to the list. Since the list was empty, the picked license
    // can only come from a fetch made after the trial.
    fetchStep.onTrialRequested().awaitOpResult()
    val picked = manager.jba.licenseJourney!!.licenseChoiceStep!!.outcome.getOrNull()!!.pickedLicense
    assertEquals(AipLicenseProductType.AIPEAP, picked.productType)
  }

  @Test
  fun `the agreement loads again after a failure, and accepting or asking again follows the server`() = runTest {
    // The agreement load fails offline, and the AI service will refuse for lack of a payment
    // method.
    val manager = fresh {
      licenses = listOf(license("a"))
      agreementAnswer = { throw IOException("offline") }
      aiServiceAnswer = OpFailed(GrazieJbaAuthPending.GrazieJbaAuthNoLinkedPaymentMethod)
    }
    advanceUntilIdle()
    // The agreement load stalls with its own stalled type instead of AiaActivationStalledStep.
    assertIs<AipLicenseAgreementLoadFailure>(manager.activation.outcome.incompleteOrNull())

    Outside.current.agreementAnswer = { OpSucceeded(AGREEMENT) }
    manager.jba.licenseJourney!!.agreementLoadStep!!.onLoadRequested().awaitOpResult()
    val acceptStep = manager.jba.licenseJourney!!.agreementAcceptStep!!
    assertEquals(AGREEMENT, acceptStep.agreement)

    // onResetToInitial reads the accept state again, so the new server state becomes the pending.
    Outside.current.acceptState = AipLicenseAgreementAcceptRequired.AipLicenseEndUserHasToAskAdminToAcceptAgreement
    acceptStep.onResetToInitial().awaitOpResult()
    assertEquals(Outside.current.acceptState, manager.activation.outcome.incompleteOrNull())

    // Accepting clears the fake's accept state; the AI service step then runs and reports its
    // refusal as the pending.
    acceptStep.onAccepted().awaitOpResult()
    advanceUntilIdle()
    assertEquals(GrazieJbaAuthPending.GrazieJbaAuthNoLinkedPaymentMethod, manager.activation.outcome.incompleteOrNull())
    Outside.current.aiServiceAnswer = OpSucceeded(Unit)
    // With the service answering success, requesting access again completes the whole activation.
    manager.jba.grazieJbaAuthStep!!.onAccessRequested().awaitOpResult()
    assertEquals(true, manager.activation.outcome.isComplete)
  }
}
