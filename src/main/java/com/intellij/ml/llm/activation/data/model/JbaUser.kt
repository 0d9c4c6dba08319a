package com.intellij.ml.llm.activation.data.model

/** A plain class: each login gives a new user, even for the same name. */
class JbaUser(val presentableName: String)

enum class JbaOAuthMode {
  JbaOAuthAuto,
  JbaOAuthManual,
}

@JvmInline
value class JbaOAuthProviderId(val value: String)

data class JbaOAuthProvider(val id: JbaOAuthProviderId, val name: String)
