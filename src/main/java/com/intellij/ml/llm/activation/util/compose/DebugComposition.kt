package com.intellij.ml.llm.activation.util.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot

import com.intellij.ml.llm.activation.platform.AiaPlatformLogger
import com.intellij.ml.llm.activation.platform.debug

/** Logs at debug level on each composition that reaches it; the message is built only then. */
@Composable
fun DebugComposition(logger: AiaPlatformLogger, message: () -> String) {
  if (logger.isLogEnabled(AiaPlatformLogger.Level.LevelDebug)) logger.debug(message())
}

/** Snapshot state created inside a snapshot would be dropped with it. */
fun checkNotInComposeSnapshot() = check(!Snapshot.isInSnapshot) { "Must not be called inside a snapshot" }
