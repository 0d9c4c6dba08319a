package com.intellij.ml.llm.activation.platform

/**
 * The host's logger for one class; messages below the enabled level are dropped.
 */
interface AiaPlatformLogger {
  enum class Level {
    LevelTrace,
    LevelDebug,
    LevelError,
  }

  fun isLogEnabled(level: Level): Boolean

  fun log(level: Level, message: String, t: Throwable? = null)
}

/** The message is built only when tracing is enabled. */
inline fun AiaPlatformLogger.trace(message: () -> String) {
  if (isLogEnabled(AiaPlatformLogger.Level.LevelTrace)) log(AiaPlatformLogger.Level.LevelTrace, message())
}

fun trace(logger: AiaPlatformLogger, message: String) = logger.trace { message }

fun AiaPlatformLogger.debug(message: String) {
  if (isLogEnabled(AiaPlatformLogger.Level.LevelDebug)) log(AiaPlatformLogger.Level.LevelDebug, message)
}

@JvmName("debugTo")
fun debug(logger: AiaPlatformLogger, message: String) = logger.debug(message)

fun AiaPlatformLogger.error(message: String, t: Throwable?) = log(AiaPlatformLogger.Level.LevelError, message, t)
