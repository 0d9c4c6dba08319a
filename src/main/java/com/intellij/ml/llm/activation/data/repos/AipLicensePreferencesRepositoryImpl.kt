/*
 * Persists the chosen active license id in a java.util.prefs node and mirrors it in a state flow.
 * The flow updates first, so collectors see a change before the disk write finishes.
 */
package com.intellij.ml.llm.activation.data.repos

import com.intellij.ml.llm.activation.data.model.AipLicenseId
import com.intellij.ml.llm.activation.data.model.AipLicensePreferences
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

/** Keeps the preferences in the user's java.util.prefs store, so they outlive the IDE. */
internal class AipLicensePreferencesRepositoryImpl(
  private val node: Preferences = Preferences.userNodeForPackage(AipLicensePreferencesRepository::class.java),
) : AipLicensePreferencesRepository {
  /**
   * Read once at construction; a missing key gives preferences with no active license.
   */
  private val preferences = MutableStateFlow(AipLicensePreferences(node.get(ACTIVE_LICENSE_ID, null)?.let(::AipLicenseId)))

  override val storedPreferences: StateFlow<AipLicensePreferences> = preferences.asStateFlow()

  override suspend fun updateStoredPreferences(update: (AipLicensePreferences) -> AipLicensePreferences) {
    val updated = preferences.updateAndGet(update)
    withContext(Dispatchers.IO) {
      // A null id removes the key instead of storing it, so a later start reads no pick; flush
      // pushes the change to the backing store.
      updated.activeLicenseId?.let { node.put(ACTIVE_LICENSE_ID, it.value) } ?: node.remove(ACTIVE_LICENSE_ID)
      node.flush()
    }
  }

  private companion object {
    const val ACTIVE_LICENSE_ID = "activeLicenseId"
  }
}
