/*
 * Models the outcome of a repository call as success with data, a network error with a message, or
 * a loading state.
 */
package com.ae.portal.repo

sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()

    data class NetworkError(val errorMsg: String) : Result<Nothing>()

    object Loading : Result<Nothing>()
}
