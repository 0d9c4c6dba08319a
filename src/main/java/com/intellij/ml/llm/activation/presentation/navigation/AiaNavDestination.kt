/*
 * Lists the destinations the activation flow can navigate to, from initialization and login
 * through license and payment steps to the main screen.
 */
package com.intellij.ml.llm.activation.presentation.navigation

enum class AiaNavDestination {
  AiaNavInitializing,
  AiaNavAieBlocked,
  AiaNavJbaUserLogin,
  AiaNavJbaUserRelogin,
  AiaNavAipLicenseMissing,
  AiaNavAipLicenseMissingAckAifAgreement,
  AiaNavAipLicensePicker,
  AiaNavPreFlightCheck,
  AiaNavAipLicenseAgreement,
  AiaNavLinkPaymentMethod,
  AiaNavMainScreen,
}
