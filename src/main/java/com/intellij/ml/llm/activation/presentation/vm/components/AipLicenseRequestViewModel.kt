/*
 * Fixes AiaViewModel's type parameters to AipLicenseRequestUi and AipLicenseRequestIntent, adding
 * no members.
 */
package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

interface AipLicenseRequestViewModel :
  AiaViewModel<AipLicenseRequestUi, AipLicenseRequestIntent>
