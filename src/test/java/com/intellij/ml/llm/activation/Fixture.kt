/*
 * Test doubles and helpers shared by the tests. Outside holds the mutable answers of every outside
 * service, and the fakes read Outside.current on each call. Swapping current in fresh therefore
 * resets them all, and a test changes an answer by writing to a field. fresh also clears stored
 * license preferences and builds an AiaActivationManagerImpl on hostScope, registering it as
 * TestActivationManager.manager. TestOp lets a test finish an operation by hand.
 */
package com.intellij.ml.llm.activation

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.model.AipLicenseAgreement
import com.intellij.ml.llm.activation.data.model.AipLicensePreferences
import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.data.model.JbaOAuthMode
import com.intellij.ml.llm.activation.data.model.JbaOAuthProvider
import com.intellij.ml.llm.activation.data.model.JbaOAuthProviderId
import com.intellij.ml.llm.activation.data.model.JbaUser
import com.intellij.ml.llm.activation.data.model.result.AipLicenseRequestFailure
import com.intellij.ml.llm.activation.data.model.result.JbaUserLoginResult
import com.intellij.ml.llm.activation.data.repos.AieProvisioner
import com.intellij.ml.llm.activation.data.repos.AipLicensePreferencesRepository
import com.intellij.ml.llm.activation.data.repos.AipLicenseRepository
import com.intellij.ml.llm.activation.data.repos.IdeBuildInfoRepository
import com.intellij.ml.llm.activation.data.repos.JbaUserRepository
import com.intellij.ml.llm.activation.presentation.AiaActivationScreenManager
import com.intellij.ml.llm.activation.presentation.AiaScreen
import com.intellij.ml.llm.activation.presentation.AiaScreenManager
import com.intellij.ml.llm.activation.presentation.model.WindowId
import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher
import com.intellij.ml.llm.activation.presentation.platformDep.WindowFocusEventSource
import com.intellij.ml.llm.activation.state.manager.AiaActivationManager
import com.intellij.ml.llm.activation.state.manager.AiaActivationManagerImpl
import com.intellij.ml.llm.activation.state.model.AiProJbaActivation
import com.intellij.ml.llm.activation.state.model.AipLicenseAgreementAcceptPending.AipLicenseAgreementAcceptRequired
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.op.OpHandle
import com.intellij.ml.llm.activation.state.model.op.OpResult
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import kotlin.test.assertIs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.datetime.Clock

/** What the outside services answer; each test starts from a new one (see [fresh]). */
class Outside {
  /**
   * Starts logged in; set value to null for no user.
   */
  val user = MutableStateFlow<JbaUser?>(JbaUser("Ann"))
  /**
   * When non-null, loginToJba returns it without changing user.
   */
  var loginResult: JbaUserLoginResult? = null
  var isCommunity = false
  var isEap = false
  var isAiAllowed = true
  var provisioner: AieProvisioner? = null
  var licenses = emptyList<AipLicense>()
  /**
   * Counts fetchLicenses calls whose answer returned; fetchLicenses raises it in also, after the
   * answer, so a throwing answer is not counted.
   */
  var fetches = 0
  /**
   * Suspending and replaceable, so a test can make a fetch hang or throw. By default it reads
   * licenses at call time, so later edits to licenses show in the next fetch.
   */
  var fetchAnswer: suspend () -> OpCompleted<AipLicenseRequestFailure, List<AipLicense>> = { OpSucceeded(licenses) }
  /**
   * On success, requestTrial also appends a trial license to licenses.
   */
  var trialAnswer: OpCompleted<AipLicenseRequestFailure, Unit> = OpSucceeded(Unit)
  var agreementAnswer: suspend () -> OpCompleted<AipLicenseRequestFailure, AipLicenseAgreement> = { OpSucceeded(AGREEMENT) }
  /**
   * The accept state the server reports; acceptAgreement sets it to null.
   */
  var acceptState: AipLicenseAgreementAcceptRequired? = AipLicenseAgreementAcceptRequired.AipLicenseEndUserMayAcceptAgreementFirstTime
  var aiServiceAnswer: OpCompleted<GrazieJbaAuthPending, Unit> = OpSucceeded(Unit)
  val opened = mutableListOf<String>()
  /**
   * Buffered so that emit does not wait for a slow collector; events sent with no collector are
   * dropped.
   */
  val focus = MutableSharedFlow<WindowId?>(extraBufferCapacity = 8)

  companion object {
    // Replaced by fresh at the start of each test.
    var current = Outside()
  }
}

val AGREEMENT = AipLicenseAgreement("https://terms", "https://aup")

/**
 * Defaults: product type AIP, not a trial, expiring 30 days from the current clock.
 */
fun license(id: String, type: AipLicenseProductType = AipLicenseProductType.AIP, expiresIn: Duration = 30.days, isTrial: Boolean = false) =
  AipLicense(id, type, isTrial, isIndividual = true, licensedTo = "Ann", expiresOn = Clock.System.now() + expiresIn)

class FakeSignIn : JbaUserRepository {
  override val jbaUser get() = Outside.current.user
  override suspend fun getOAuthProviders() = listOf(JbaOAuthProvider(JbaOAuthProviderId("google"), "Google"))
  // Without a preset loginResult, the login succeeds and publishes the user to
  // Outside.current.user.
  override suspend fun loginToJba(mode: JbaOAuthMode, providerId: JbaOAuthProviderId?) =
    Outside.current.loginResult ?: JbaUserLoginResult.Success(JbaUser("Ann")).also { Outside.current.user.value = it.jbaUser }
}

class FakeLicenseServer : AipLicenseRepository {
  private val o get() = Outside.current
  override suspend fun getPurchaseAipUrl() = "https://purchase"
  override suspend fun getManageAccountUrl() = "https://account"
  override suspend fun getPaymentMethodsUrl() = "https://payment"
  override suspend fun fetchLicenses() = o.fetchAnswer().also { o.fetches++ }
  override suspend fun requestTrial(productType: AipLicenseProductType) = o.trialAnswer.also {
    // The trial added here is what a later fetch returns, with the product type that was asked
    // for.
    if (it is OpSucceeded) o.licenses += license("trial", productType, isTrial = true)
  }
  override suspend fun loadAgreement(license: AipLicense) = o.agreementAnswer()
  override suspend fun getAgreementAcceptState(license: AipLicense) = OpSucceeded(o.acceptState)
  /**
   * Clearing acceptState makes the next getAgreementAcceptState report null.
   */
  override suspend fun acceptAgreement(license: AipLicense) = OpSucceeded(Unit).also { o.acceptState = null }
  override suspend fun requestAiServiceAccess() = o.aiServiceAnswer
}

class FakeIde : IdeBuildInfoRepository {
  override fun isCommunityEdition() = Outside.current.isCommunity
  override fun getIdePlatformPrefix() = "idea"
  override fun isEap() = Outside.current.isEap
  override suspend fun isAiAllowedByIdeLicense() = Outside.current.isAiAllowed
  /**
   * No license counts as built into the IDE license.
   */
  override fun isLicenseBuiltIntoIdeLicense(license: AipLicense) = false
  override fun getEnterpriseProvisioner() = Outside.current.provisioner
}

class FakeBrowser : AiaBrowserLauncher {
  override fun open(url: String) {
    Outside.current.opened += url
  }
}

class FakeFocus : WindowFocusEventSource {
  /**
   * Passes on only the focus events for the given window; a null id matches only null events.
   */
  override fun windowFocusEventFlow(windowId: WindowId?) = Outside.current.focus.let { focus ->
    kotlinx.coroutines.flow.flow { focus.collect { if (it == windowId) emit(Unit) } }
  }
}

/** The registered manager: the one the current test made. */
class TestActivationManager : AiaActivationManager {
  /**
   * Throws if read before fresh has set manager.
   */
  override val activation get() = manager.activation

  companion object {
    lateinit var manager: AiaActivationManager
  }
}

/**
 * A scope on the test's virtual time whose work advanceUntilIdle runs, unlike backgroundScope's;
 * nothing waits for it at the end.
 */
val TestScope.hostScope get() = CoroutineScope(SupervisorJob() + StandardTestDispatcher(testScheduler))

/** A new outside world, and a manager over it running on the test's virtual time. */
internal fun TestScope.fresh(configure: Outside.() -> Unit = {}): AiaActivationManagerImpl {
  // configure runs on the new Outside before the manager exists, so the manager's first reads
  // already see it.
  Outside.current = Outside().apply(configure)
  // Resets stored preferences to defaults, so an active license stored by an earlier test cannot
  // decide the choice here.
  runBlocking { AipLicensePreferencesRepository.getInstance().updateStoredPreferences { AipLicensePreferences() } }
  return AiaActivationManagerImpl(hostScope).also { TestActivationManager.manager = it }
}

/** The host's start, as the plug-in's host makes it. */
internal fun TestScope.startScreens(configure: Outside.() -> Unit = {}): Pair<AiaActivationManagerImpl, AiaScreenManager> {
  val manager = fresh(configure)
  // advanceUntilIdle lets the manager and screens settle before the test looks at them.
  return manager to AiaActivationScreenManager.create("w1", hostScope).also { advanceUntilIdle() }
}

/**
 * Asserts the active screen's type and returns it cast.
 */
inline fun <reified S : AiaScreen> AiaScreenManager.shown(): S = assertIs<S>(activeScreenFlow.value)

/**
 * Fails with ClassCastException when the activation is an AiEnterpriseActivation.
 */
val AiaActivationManager.jba get() = activation as AiProJbaActivation

/** An operation whose result the test gives. */
class TestOp<Err> : OpHandle<Err> {
  /**
   * Completed by the test; until then awaitOpResult suspends, and afterwards every await returns
   * the same result.
   */
  val result = CompletableDeferred<OpResult<Err, *>>()
  override suspend fun awaitOpResult() = result.await()
}

/** The exit a screen's view model gets for its step, as the screen manager makes it. */
internal fun <J : com.intellij.ml.llm.activation.state.model.Journey<*, *>?> exitFor(steps: kotlinx.coroutines.flow.StateFlow<J>, onExit: (Boolean) -> Unit) =
  com.intellij.ml.llm.activation.presentation.AiaViewExitImpl(
    androidx.compose.runtime.mutableStateOf(steps.value), isIntendedDestination = steps.value?.outcome?.isComplete == true, onExit = onExit,
  )

/**
 * Appends every value the flow emits until the returned job or its scope is cancelled.
 */
fun <T> CoroutineScope.launchCollecting(flow: kotlinx.coroutines.flow.Flow<T>, into: MutableList<T>) =
  launch { flow.collect { into += it } }
