/*
 * A login's outcome: cancelled, failed with a server error message or internally, or succeeded
 * with the logged-in user.
 */
package com.intellij.ml.llm.activation.data.model.result

import com.intellij.ml.llm.activation.data.model.JbaUser

sealed interface JbaUserLoginResult {
  data object Cancellation : JbaUserLoginResult

  sealed interface Failure : JbaUserLoginResult {
    data class ErrorResponse(val errorMessage: String) : Failure

    data object Internal : Failure
  }

  data class Success(val jbaUser: JbaUser) : JbaUserLoginResult
}
