// Stand-in for the host IDE's facts: platform prefix, edition and EAP from system properties with
// plain defaults. Its license prohibits AI and has no license built in. An enterprise provisioner
// is there only when aia.aie.provisioner names one, and it refuses.
package com.intellij.ml.llm.activation.stubs

import com.intellij.ml.llm.activation.data.model.AipLicense
import com.intellij.ml.llm.activation.data.repos.AieProvisioner
import com.intellij.ml.llm.activation.data.repos.IdeBuildInfoRepository
import com.intellij.ml.llm.activation.state.model.AieAllowanceStep

class StubIdeBuildInfoRepository : IdeBuildInfoRepository {
  override fun isCommunityEdition() = System.getProperty("aia.ide.community").toBoolean()

  override fun getIdePlatformPrefix(): String = System.getProperty("aia.ide.platformPrefix", "idea")

  override fun isEap() = System.getProperty("aia.ide.eap").toBoolean()

  override suspend fun isAiAllowedByIdeLicense() = false

  override fun isLicenseBuiltIntoIdeLicense(license: AipLicense) = false

  override fun getEnterpriseProvisioner(): AieProvisioner? =
    System.getProperty("aia.aie.provisioner")?.let { StubAieProvisioner() }
}

// Stand-in for an organization's AI provisioner: it refuses AI.
class StubAieProvisioner : AieProvisioner {
  override suspend fun checkAiAllowance() = AieAllowanceStep.AieProhibited
}
