/*
 * Lists the screens the activation flow can show: three stateless singleton objects and seven
 * screens that each carry the view model driving them.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.presentation.vm.ActivationPendingViewModel
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseAgreementViewModel
import com.intellij.ml.llm.activation.presentation.vm.AipLicenseMissingViewModel
import com.intellij.ml.llm.activation.presentation.vm.AipLicensePickerViewModel
import com.intellij.ml.llm.activation.presentation.vm.JbaUserLoginViewModel
import com.intellij.ml.llm.activation.presentation.vm.LinkPaymentMethodViewModel
import com.intellij.ml.llm.activation.presentation.vm.PreFlightCheckViewModel
import com.intellij.ml.llm.activation.presentation.vm.abc.AiaViewModel

/**
 * Because the interface is sealed, a when over a screen can be exhaustive, so a when without an
 * else branch must be updated whenever a variant is added.
 */
sealed interface AiaScreen {
    data object Initializing : AiaScreen
    data object AieBlocked : AiaScreen
    data object MainScreen : AiaScreen

    /**
     * The type parameter gives each screen's view model its exact type, so callers need no cast;
     * the star projections accept any type arguments of AiaViewModel.
     */
    sealed interface WithViewModel<VM : AiaViewModel<*, *>> : AiaScreen {
        val viewModel: VM
    }

    /**
     * These are plain classes, not data classes, so two instances compare by identity even when
     * they hold the same view model.
     */
    class ActivationPending(
        override val viewModel: ActivationPendingViewModel,
    ) : WithViewModel<ActivationPendingViewModel>

    class LinkPaymentMethod(
        override val viewModel: LinkPaymentMethodViewModel,
    ) : WithViewModel<LinkPaymentMethodViewModel>

    class JbaUserLogin(
        override val viewModel: JbaUserLoginViewModel
    ) : WithViewModel<JbaUserLoginViewModel>

    class AipLicenseMissing(
        override val viewModel: AipLicenseMissingViewModel,
    ) : WithViewModel<AipLicenseMissingViewModel>

    class AipLicensePicker(
        override val viewModel: AipLicensePickerViewModel,
    ) : WithViewModel<AipLicensePickerViewModel>

    class AipLicenseAgreement(
        override val viewModel: AipLicenseAgreementViewModel
    ) : WithViewModel<AipLicenseAgreementViewModel>

    class PreFlightCheck(
        override val viewModel: PreFlightCheckViewModel
    ) : WithViewModel<PreFlightCheckViewModel>
}
