/*
 * Runnable run when a module's programs have loaded, which resumes the suspended caller with
 * success.
 */
package fr.welmevio.connectedpool.com.web.networking

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ProgramsLoadedRunnable(
    val continuation: Continuation<Result<Unit>>
): Runnable {
    override fun run() {
        continuation.resume(Result.success(Unit))
    }
}
