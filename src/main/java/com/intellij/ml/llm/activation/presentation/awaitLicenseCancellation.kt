/*
 * Suspends until the calling coroutine is cancelled and, being typed Nothing, never returns
 * normally.
 */
package com.intellij.ml.llm.activation.presentation

import com.intellij.ml.llm.activation.data.model.AipLicense
import kotlinx.coroutines.awaitCancellation

internal suspend fun awaitLicenseCancellation(license: AipLicense): Nothing {
    return awaitCancellation()
}
