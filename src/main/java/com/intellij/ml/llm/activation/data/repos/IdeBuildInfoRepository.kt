package com.intellij.ml.llm.activation.data.repos

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess
import com.intellij.ml.llm.activation.state.model.AiaActivationPending

/** What the host IDE tells about itself and its own license. */
interface IdeBuildInfoRepository {
  fun isCommunityEdition(): Boolean

  fun getIdePlatformPrefix(): String

  fun isEap(): Boolean

  suspend fun isAiAllowedByIdeLicense(): Boolean

  fun isLicenseBuiltIntoIdeLicense(license: AipLicense): Boolean

  /** The organization's provisioner that decides on AI instead of an account; usually none. */
  fun getEnterpriseProvisioner(): AieProvisioner?

  companion object : AiaServiceSupport<IdeBuildInfoRepository> by platformAccess.createServiceSupport(IdeBuildInfoRepository::class)
}

interface AieProvisioner {
  /** Null when AI is allowed; otherwise why not. */
  suspend fun checkAiAllowance(): AiaActivationPending?
}
