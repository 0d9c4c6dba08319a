/*
 * Gives the stored license preferences as a state flow and changes them through an update
 * function; the platform service registry supplies its one implementation.
 */
package com.intellij.ml.llm.activation.data.repos

import com.intellij.ml.llm.activation.data.model.AipLicensePreferences
import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess
import kotlinx.coroutines.flow.StateFlow

interface AipLicensePreferencesRepository {
  val storedPreferences: StateFlow<AipLicensePreferences>

  suspend fun updateStoredPreferences(update: (AipLicensePreferences) -> AipLicensePreferences)

  companion object : AiaServiceSupport<AipLicensePreferencesRepository> by platformAccess.createServiceSupport(AipLicensePreferencesRepository::class)
}
