/*
 * Runnable run when a programs load fails, yet it resumes the continuation with success, so the
 * caller does not fail.
 */
package fr.welmevio.connectedpool.com.web.networking

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ProgramsFailedRunnable(
    val continuation: Continuation<Result<Unit>>
): Runnable {
    override fun run() {
        continuation.resume(Result.success(Unit))
    }
}
