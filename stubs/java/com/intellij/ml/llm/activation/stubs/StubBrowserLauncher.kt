// Stand-in for the host IDE's browser: prints the URL it was asked to open.
package com.intellij.ml.llm.activation.stubs

import com.intellij.ml.llm.activation.presentation.platformDep.AiaBrowserLauncher

class StubBrowserLauncher : AiaBrowserLauncher {
  override fun open(url: String) = println("browser: $url")
}
