/*
 * A success value, or a failure carrying an error message.
 */
package storage.cache

sealed class Result<out T> {
    data class Success<T>(val value: T) : Result<T>()
    data class Failure(val error: String) : Result<Nothing>()
}
