package fr.welmevio.connectedpool.activities

/**
 * Loads the signed-in user's account data (user, modules, then pools or gardens) from the cloud.
 * Declared in Kotlin so that Kotlin screens can name the callbacks (onSuccess = ..., onFailure =
 * ...); BaseActivity implements it.
 */
interface PlatformDataRetriever {
    fun retrievePlatformData(onSuccess: Runnable?, onFailure: Runnable?)
}
