/*
 * Categories of client error, sent by name in error reports.
 */
package storage.cache

enum class ClientErrorType {
    HYPRErrorTypeFailureToLoad,
    HYPRErrorTypeSDKInternalError,
    HYPRErrorAdDisplay
}
