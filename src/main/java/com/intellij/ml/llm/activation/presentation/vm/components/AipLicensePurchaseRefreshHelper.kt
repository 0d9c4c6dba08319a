package com.intellij.ml.llm.activation.presentation.vm.components

import com.intellij.ml.llm.activation.presentation.vm.util.AutoRefreshHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

internal fun aipLicensePurchaseRefreshHelper(
  windowId: String,
  refreshRequestUiFlow: Flow<AipLicenseRequestUi>,
) = AutoRefreshHelper(
  windowId,
  {
    // Waits for the first idle request state and hands back its request action
    val reqIdle = refreshRequestUiFlow.filterIsInstance<AipLicenseRequestUi.ReqIdle>().first()
    // Returned as a bound reference, so the request runs only when the caller invokes it, not
    // while this block is waiting.
    reqIdle::performRequestInternal
  },
)
