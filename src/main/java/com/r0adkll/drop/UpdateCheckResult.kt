/*
 * Sealed set of every outcome an update check can report, so `when` over it can be exhaustive
 * without an else branch; object cases carry no data, others wrap an Update, ExpiredBuild or
 * failure.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.models.ExpiredBuild

public sealed interface UpdateCheckResult {
  public data object SignInRequired : UpdateCheckResult

  public data object UnknownProduct : UpdateCheckResult

  public data object NoAccess : UpdateCheckResult

  public data object UpToDate : UpdateCheckResult

  public data object AlreadyInstalled : UpdateCheckResult

  /**
   * The update is nullable, so this case may carry no Update.
   */
  public data class ChannelEnded(public val update: Update?) : UpdateCheckResult

  public data class BuildExpired(public val build: ExpiredBuild) : UpdateCheckResult

  public data class Available(public val update: Update) : UpdateCheckResult

  public data class OpenedInApp(public val update: Update) : UpdateCheckResult

  public data class ReinstallRequired(public val update: Update) : UpdateCheckResult

  /**
   * The cause defaults to null, allowing message-only failures.
   */
  public data class Failed(public val message: String, public val cause: Throwable? = null) :
    UpdateCheckResult
}
