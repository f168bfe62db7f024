/*
 * Defines a closed set of singleton networking failure kinds, so a when expression can match them
 * exhaustively.
 */
package fr.welmevio.connectedpool.com.web.networking

sealed class NetworkingException : Exception() {

    object ResponseException : NetworkingException()
    object RequestException : NetworkingException()
    object TokenInvalidException : NetworkingException()
    object WrongParamsException : NetworkingException()
}
