/*
 * Specializes AiaViewModel to the AipLicenseAgreementUi states and AipLicenseAgreementIntent.
 */
package com.intellij.ml.llm.activation.presentation.vm

import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

interface AipLicenseAgreementViewModel : AiaViewModel<AipLicenseAgreementUi, AipLicenseAgreementIntent>
