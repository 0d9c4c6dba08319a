/*
 * Declares a contract for opening a URL in a browser, with the implementation supplied by the
 * platform rather than by this module.
 */
package com.intellij.ml.llm.activation.presentation.platformDep

import com.intellij.ml.llm.activation.platform.AiaServiceSupport
import com.intellij.ml.llm.activation.platform.platformAccess

interface AiaBrowserLauncher {
  fun open(url: String)

  /**
   * Callers use the companion directly, since it delegates to service support created for this
   * interface.
   */
  companion object : AiaServiceSupport<AiaBrowserLauncher> by platformAccess.createServiceSupport(AiaBrowserLauncher::class)
}
