/*
 * A trampoline outcome: an error text, or the received parameters, completion URL, configuration
 * and impressions.
 */
package vast

sealed class TrampolineEvent {
    data class TrampolineErrorEvent(val error: String) : TrampolineEvent()
    data class TrampolineReceivedEvent(
        val params: Map<String, String>,
        val completionUrl: String,
        val sdkConfig: String,
        val impressions: String
    ) : TrampolineEvent()
}
