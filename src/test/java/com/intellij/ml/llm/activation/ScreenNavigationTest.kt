/*
 * Each test builds an activation with startScreens, whose block sets the fake answers and which
 * returns a manager and a screens holder, then checks which screen the flow shows. To move the
 * flow, a test first changes a field on Outside.current, then either triggers a step directly
 * through manager.jba or emits an intent on the shown screen's view model. advanceUntilIdle then
 * lets the coroutines settle before shown asserts the next screen. The answer must change before
 * the trigger, because the step that runs next reads it.
 */
package com.intellij.ml.llm.activation

import com.intellij.ml.llm.activation.data.model.AipLicenseProductType
import com.intellij.ml.llm.activation.presentation.AiaScreen
import com.intellij.ml.llm.activation.presentation.navigation.AiaNavDestination
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementUi
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerIntent.IntentActivateLicense
import com.intellij.ml.llm.activation.presentation.vm.JbaUserLoginIntent
import com.intellij.ml.llm.activation.presentation.vm.LinkPaymentMethodIntent
import com.intellij.ml.llm.activation.state.model.AieAllowanceStep
import com.intellij.ml.llm.activation.state.model.AieRestricted
import com.intellij.ml.llm.activation.state.model.GrazieJbaAuthPending
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpFailed
import com.intellij.ml.llm.activation.state.model.op.OpResult.OpCompleted.OpSucceeded
import com.intellij.ml.llm.activation.data.repos.AieProvisioner
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest

class ScreenNavigationTest {
  @Test
  fun `the shown screen follows the activation from login to the main screen`() = runTest {
    // No user, AI not allowed and an AI service that reports no linked payment method, so the flow
    // has to open on the login screen and pass every step after it.
    val (manager, screens) = startScreens {
      user.value = null
      isAiAllowed = false
      aiServiceAnswer = OpFailed(GrazieJbaAuthPending.GrazieJbaAuthNoLinkedPaymentMethod)
    }
    screens.shown<AiaScreen.JbaUserLogin>().viewModel.emitIntent(JbaUserLoginIntent.LogIn())
    advanceUntilIdle()
    screens.shown<AiaScreen.PreFlightCheck>()

    // The flag is flipped before onVerifyRequested so that the re-check reads the allowed value
    // and the flow moves past pre-flight.
    Outside.current.isAiAllowed = true
    manager.jba.aiAllowanceStep.onVerifyRequested()
    advanceUntilIdle()
    screens.shown<AiaScreen.AipLicenseMissing>()

    // Two licenses land the fetch on the picker, whereas a single license goes straight to the
    // agreement, as the picker test below shows.
    Outside.current.licenses = listOf(license("a"), license("b"))
    manager.jba.licenseJourney!!.licenseFetchStep.onFetchRequested()
    advanceUntilIdle()
    // bind ties the picked id "a" to the activate button, and action fires it.
    screens.shown<AiaScreen.AipLicensePicker>().viewModel.uiState.value.activateButton.bind(IntentActivateLicense("a")).action()
    // first waits on the flows themselves, so the test does not depend on when the agreement
    // screen and its PleaseAccept state appear.
    val agreement = screens.activeScreenFlow.first { it is AiaScreen.AipLicenseAgreement } as AiaScreen.AipLicenseAgreement
    (agreement.viewModel.uiState.first { it is AipLicenseAgreementUi.PleaseAccept } as AipLicenseAgreementUi.PleaseAccept).onAccept()
    advanceUntilIdle()

    // The AI service answer is switched to success before the payment screen re-sends its request,
    // so that request completes the activation.
    Outside.current.aiServiceAnswer = OpSucceeded(Unit)
    screens.shown<AiaScreen.LinkPaymentMethod>().viewModel.emitIntent(LinkPaymentMethodIntent.IntentPerformRequest)
    advanceUntilIdle()
    screens.shown<AiaScreen.MainScreen>()
  }

  @Test
  fun `an enterprise activation is blocked when refused or restricted, and done when allowed`() = runTest {
    // Each startScreens call is a separate activation. Prohibited and AieAuthRequired must both
    // end on AieBlocked, and a null answer, meaning nothing is pending, must reach MainScreen.
    val (_, blocked) = startScreens { provisioner = provisionerAnswering(AieAllowanceStep.AieProhibited) }
    blocked.shown<AiaScreen.AieBlocked>()
    val (_, restricted) = startScreens { provisioner = provisionerAnswering(AieRestricted.AieAuthRequired) }
    restricted.shown<AiaScreen.AieBlocked>()
    val (_, allowed) = startScreens { provisioner = provisionerAnswering(null) }
    allowed.shown<AiaScreen.MainScreen>()
  }

  @Test
  fun `an AIF license is acknowledged on the license missing screen before its agreement`() = runTest {
    // A lone AIF license stops on license missing, where the acknowledgement button must be
    // visible and enabled before it leads to the agreement.
    val (_, screens) = startScreens { licenses = listOf(license("f", AipLicenseProductType.AIF)) }
    val missing = screens.shown<AiaScreen.AipLicenseMissing>()
    val ackButton = missing.viewModel.uiState.value.aifAgreementButtonUI
    assertTrue(ackButton.isVisible && ackButton.isEnabled)
    ackButton.action()
    advanceUntilIdle()
    screens.shown<AiaScreen.AipLicenseAgreement>()
  }

  @Test
  fun `the picker is shown on request unless a login or the AI allowance comes first`() = runTest {
    val (manager, screens) = startScreens { licenses = listOf(license("a")) }
    // With a single license the flow starts on the agreement, and navigateTo forces the picker.
    screens.shown<AiaScreen.AipLicenseAgreement>()
    screens.navigateTo(AiaNavDestination.AiaNavAipLicensePicker)
    advanceUntilIdle()
    screens.shown<AiaScreen.AipLicensePicker>()

    // Turning the AI flag off and re-verifying must take the flow from the picker back to
    // pre-flight.
    Outside.current.isAiAllowed = false
    manager.jba.aiAllowanceStep.onVerifyRequested()
    advanceUntilIdle()
    screens.shown<AiaScreen.PreFlightCheck>()
  }

  @Test
  fun `a rejected login leads back to the login screen`() = runTest {
    // A rejected token outranks an available license and sends the flow to login.
    val (_, screens) = startScreens {
      licenses = listOf(license("a"))
      acceptState = null
      aiServiceAnswer = OpFailed(GrazieJbaAuthPending.GrazieJbaAuthTokenRejected)
    }
    screens.shown<AiaScreen.JbaUserLogin>()
  }

  @Test
  fun `the host's start runs the screens of its window and traces each one`() = runTest {
    val traced = mutableListOf<String>()
    val logger = Logger.getLogger("com.intellij.ml.llm.activation.presentation.AiaActivationScreenManagerKt")
    // The handler keeps each message published through the logger. FINEST is set so that
    // trace-level records reach it.
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        traced += record.message
      }
      override fun flush() = Unit
      override fun close() = Unit
    }
    logger.level = Level.FINEST
    logger.addHandler(handler)
    // The finally block removes the handler and sets the level back to null, which in
    // java.util.logging makes the logger inherit its parent's level. The JVM-wide logger is
    // therefore left as it was for other tests.
    try {
      val (_, screens) = startScreens { user.value = null }
      screens.shown<AiaScreen.JbaUserLogin>()
      // A traced line must start with "activeScreen: " and name the screen. traced is passed in as
      // the failure message.
      assertTrue(traced.any { it.startsWith("activeScreen: ") && "JbaUserLogin" in it }, traced.toString())
    }
    finally {
      logger.removeHandler(handler)
      logger.level = null
    }
  }

  /**
   * Returns a provisioner whose checkAiAllowance always yields the given pending value, with null
   * standing for allowed.
   */
  private fun provisionerAnswering(answer: com.intellij.ml.llm.activation.state.model.AiaActivationPending?) =
    object : AieProvisioner {
      override suspend fun checkAiAllowance() = answer
    }
}
