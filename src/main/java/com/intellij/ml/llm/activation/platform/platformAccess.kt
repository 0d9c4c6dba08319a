package com.intellij.ml.llm.activation.platform

import java.util.ServiceLoader
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

/**
 * The project's link to its host: java.util.logging loggers, and java.util.ServiceLoader as the
 * registry of implementations (META-INF/services). The first provider on the class path wins.
 */
object platformAccess {
  fun getLogger(kClass: KClass<*>): AiaPlatformLogger = JulLogger(Logger.getLogger(kClass.java.name))

  fun <T : Any> createServiceSupport(kClass: KClass<T>): AiaServiceSupport<T> = object : AiaServiceSupport<T> {
    // Created on first use and kept, so every caller shares one instance.
    private val provider by lazy {
      ServiceLoader.load(kClass.java, kClass.java.classLoader).firstOrNull()
      ?: error("No implementation of ${kClass.qualifiedName} is registered")
    }

    override fun getInstance(): T = provider
  }

  private class JulLogger(private val logger: Logger) : AiaPlatformLogger {
    override fun isLogEnabled(level: AiaPlatformLogger.Level) = logger.isLoggable(level.julLevel)

    override fun log(level: AiaPlatformLogger.Level, message: String, t: Throwable?) =
      logger.log(level.julLevel, message, t)

    private val AiaPlatformLogger.Level.julLevel: Level
      get() = when (this) {
        AiaPlatformLogger.Level.LevelTrace -> Level.FINEST
        AiaPlatformLogger.Level.LevelDebug -> Level.FINE
        AiaPlatformLogger.Level.LevelError -> Level.SEVERE
      }
  }
}
