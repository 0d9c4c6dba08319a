/*
 * Tests two view models and the focus refresh helper on the test scheduler, without a screen
 * manager. Each view model gets hostScope, an exit made by exitFor, and a flow of callbacks or
 * steps. The test completes TestOp handles by hand to choose when and how an operation ends, and
 * calls runCurrent to let the queued work run. Opened pages and logins are counted through
 * FakeBrowser and local counters.
 */
package com.intellij.ml.llm.activation

import com.intellij.ml.llm.activation.data.model.result.AipLicenseDeniedReason
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure.LicenseDenied
import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseAttentionNotice
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestFailureReason
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestIntent
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestUi
import com.intellij.ml.llm.activation.presentation.vm.components.AipLicenseRequestViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagIntent
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagUiState
import com.intellij.ml.llm.activation.presentation.vm.components.IdeLicenseAiFlagViewModelImpl
import com.intellij.ml.llm.activation.presentation.vm.util.AiaViewModelConstants
import com.intellij.ml.llm.activation.presentation.vm.util.AutoRefreshHelper
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowancePending
import com.intellij.ml.llm.activation.state.model.IdeLicenseAiAllowanceStep
import com.intellij.ml.llm.activation.state.model.JourneyOutcome.Incomplete
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpNetworkFailure
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpTerminated.OpTimeout
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ComponentsTest {
  @Test
  fun `the AI flag shows how to enable AI, verifies again and logs in`() = runTest {
    fresh()
    val op = TestOp<Nothing>()
    var logIns = 0
    // A prohibited allowance step whose verify callback always returns the same handle, which the
    // test completes later.
    val step = IdeLicenseAiAllowanceStep(Incomplete(IdeLicenseAiAllowancePending.IdeLicenseAiProhibited)) { op }
    val steps = MutableStateFlow(step)
    // The step flow never changes here, so a verify that succeeds still leaves AI disabled.
    val aiFlag = IdeLicenseAiFlagViewModelImpl(hostScope, exitFor(steps) { }, steps, { logIns++ })
    runCurrent()
    assertEquals(IdeLicenseAiFlagUiState.AiDisabled(isSameStateDespiteRefresh = false), aiFlag.uiState.value)

    aiFlag.emitIntent(IdeLicenseAiFlagIntent.Refresh)
    runCurrent()
    // While the verify handle is open, the state shows refreshing.
    assertEquals(IdeLicenseAiFlagUiState.AiDisabled(isSameStateDespiteRefresh = false, isRefreshing = true), aiFlag.uiState.value)
    op.result.complete(OpSucceeded(Unit))
    runCurrent()
    // Verify succeeded but the step stayed prohibited, so the state notes that the refresh changed
    // nothing.
    assertEquals(IdeLicenseAiFlagUiState.AiDisabled(isSameStateDespiteRefresh = true), aiFlag.uiState.value)

    // ShowHowToEnable opens a page through FakeBrowser; LogIn calls the login lambda once.
    aiFlag.emitIntent(IdeLicenseAiFlagIntent.ShowHowToEnable)
    runCurrent()
    aiFlag.emitIntent(IdeLicenseAiFlagIntent.LogIn)
    runCurrent()
    assertEquals(1, logIns)
    assertTrue(aiFlag.isLoginActionAvailable)
    assertEquals(listOf("https://shortlinks.example/aienable"), Outside.current.opened)
  }

  @Test
  fun `a license request shows progress, suggests cancelling after a while, and cancels`() = runTest {
    // requestViewModel records each started TestOp in ops.
    val (request, ops) = requestViewModel()
    request.emitIntent(AipLicenseRequestIntent.IntentPerformRequest)
    runCurrent()
    val inProgress = assertIs<AipLicenseRequestUi.ReqInProgress>(request.uiState.value)
    // Right after the start, cancel is hidden and the request action is disabled.
    assertFalse(inProgress.cancelAction.isVisible || inProgress.performRequestAction.isEnabled)
    // Just past the suggestion delay, the cancel action appears.
    advanceTimeBy(AiaViewModelConstants.cancelOperationSuggestionDelay + 1.milliseconds)
    val suggested = assertIs<AipLicenseRequestUi.ReqInProgress>(request.uiState.value).cancelAction
    assertTrue(suggested.isVisible)

    // Cancelling goes back to idle without starting another operation, so ops still holds one.
    suggested.action()
    runCurrent()
    assertIs<AipLicenseRequestUi.ReqIdle>(request.uiState.value)
    assertEquals(1, ops.size)
  }

  @Test
  fun `request results map to their notices and failures`() = runTest {
    val (request, ops) = requestViewModel()
    // Starts a request, completes the newest TestOp with result, and returns the state once it has
    // been handled.
    suspend fun TestScope.resultUi(result: OpResult<AipLicenseRequestFailure, *>): AipLicenseRequestUi {
      request.emitIntent(AipLicenseRequestIntent.IntentPerformRequest)
      runCurrent()
      ops.last().result.complete(result)
      runCurrent()
      return request.uiState.value
    }
    fun notice(ui: AipLicenseRequestUi) = assertIs<AipLicenseRequestUi.ReqAttentionNeeded>(ui).attentionNotice

    // Denials with a known reason become attention notices rather than failures.
    assertIs<AipLicenseAttentionNotice.AttentionLicensePersonalTosNotAccepted>(notice(resultUi(OpFailed(LicenseDenied(AipLicenseDeniedReason.PersonalTosNotAccepted, "")))))
    assertIs<AipLicenseAttentionNotice.AttentionTrialNoLinkedPaymentMethod>(notice(resultUi(OpFailed(LicenseDenied(AipLicenseDeniedReason.TrialNoLinkedPaymentMethod, "")))))
    // Trace: the previous notice was TrialNoLinkedPaymentMethod, so this first
    // TrialMaxCountExceeded is not the same; the identical result next time is.
    val sameAgain = resultUi(OpFailed(LicenseDenied(AipLicenseDeniedReason.TrialMaxCountExceeded, "")))
    assertEquals(AipLicenseAttentionNotice.AttentionTrialMaxCountExceeded, notice(sameAgain))
    assertFalse(assertIs<AipLicenseRequestUi.ReqAttentionNeeded>(sameAgain).isSameNoticeDespiteRefresh)
    assertTrue(assertIs<AipLicenseRequestUi.ReqAttentionNeeded>(resultUi(OpFailed(LicenseDenied(AipLicenseDeniedReason.TrialMaxCountExceeded, "")))).isSameNoticeDespiteRefresh)

    // A denial without a reason and an error response both become FailError with the server's
    // message.
    assertEquals(AipLicenseRequestFailureReason.FailError("denied"), assertIs<AipLicenseRequestUi.ReqFailure>(resultUi(OpFailed(LicenseDenied(null, "denied")))).reason)
    assertEquals(AipLicenseRequestFailureReason.FailError("down"), assertIs<AipLicenseRequestUi.ReqFailure>(resultUi(OpFailed(AipLicenseRequestFailure.ErrorResponse("down")))).reason)
    assertEquals(AipLicenseRequestFailureReason.FailTimeout, assertIs<AipLicenseRequestUi.ReqFailure>(resultUi(OpTimeout)).reason)
    // A network failure shows as FailUnhandledException. Here, with the view model built with
    // isRetryAllowed true, the retry action shows and the request action is hidden.
    val offline = assertIs<AipLicenseRequestUi.ReqFailure>(resultUi(OpNetworkFailure(IOException())))
    assertEquals(AipLicenseRequestFailureReason.FailUnhandledException, offline.reason)
    assertTrue(offline.retryAction.isVisible && !offline.performRequestAction.isVisible)
    // AuthRequired asks for a login, and success returns to idle.
    assertIs<AipLicenseRequestUi.ReqAuthRequired>(resultUi(OpFailed(AipLicenseRequestFailure.AuthRequired)))
    assertIs<AipLicenseRequestUi.ReqIdle>(resultUi(OpSucceeded(emptyList<Any>())))
  }

  @Test
  fun `a license request's notices open the account's pages and log in again`() = runTest {
    var relogins = 0
    val (request, _) = requestViewModel { relogins++ }
    // The first three intents open the pages that FakeLicenseServer and AiaViewModelConstants
    // give, in this order. IntentRelogin opens nothing and calls relogin.
    for (intent in listOf(AipLicenseRequestIntent.IntentManageAccount, AipLicenseRequestIntent.IntentLinkPaymentMethod,
                          AipLicenseRequestIntent.IntentHelpPurchasingInOrganization, AipLicenseRequestIntent.IntentRelogin)) {
      request.emitIntent(intent)
      runCurrent()
    }
    assertEquals(listOf("https://account", "https://payment", AiaViewModelConstants.howToEnableAiInOrganizationFaqUrl), Outside.current.opened)
    assertEquals(1, relogins)
  }

  @Test
  fun `focus refreshes at once, then throttled, at most the maximum times`() = runTest {
    fresh()
    var refreshes = 0
    // The helper is given a lambda returning the refresh action; the action only counts its calls.
    val helper = AutoRefreshHelper("w1") { { refreshes++ } }
    val refreshing = hostScope.launch { helper.refreshOnIdeWindowFocus(throttle = 10.seconds, maxRefreshAttempts = 2) }
    runCurrent()
    // A focus on window w1 refreshes at once.
    Outside.current.focus.emit(WindowId("w1"))
    runCurrent()
    assertEquals(1, refreshes)
    // Trace: further focus events arrive at 0 s and 5 s. There is no second refresh by 14 s, but
    // there is one by 16 s, which fits 10 s counted from the focus at 5 s rather than from the
    // first refresh.
    Outside.current.focus.emit(WindowId("w1"))
    advanceTimeBy(5.seconds)
    Outside.current.focus.emit(WindowId("w1"))
    advanceTimeBy(9.seconds)
    assertEquals(1, refreshes)
    advanceTimeBy(2.seconds)
    assertEquals(2, refreshes)
    runCurrent()
    // After two refreshes, maxRefreshAttempts is reached and the collecting job ends by itself.
    assertTrue(refreshing.isCompleted)
  }

  /**
   * Sets up a fresh world and a request view model whose request callback makes a new TestOp per
   * call; the exit is built for a null step.
   */
  private fun TestScope.requestViewModel(relogin: suspend () -> Unit = {}): Pair<AipLicenseRequestViewModelImpl, MutableList<TestOp<AipLicenseRequestFailure>>> {
    fresh()
    val ops = mutableListOf<TestOp<AipLicenseRequestFailure>>()
    val onRequested = MutableStateFlow({ TestOp<AipLicenseRequestFailure>().also { ops += it } })
    val request = AipLicenseRequestViewModelImpl(hostScope, exitFor(MutableStateFlow(null as IdeLicenseAiAllowanceStep?)) { },
      FakeLicenseServer(), onRequested, isRetryAllowed = true, relogin)
    return request to ops
  }
}
