package com.vellanex.damishoppingassistant.network

import android.content.Context
import com.vellanex.damishoppingassistant.R
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Utility to convert technical exceptions/API errors into user-friendly strings.
 */
object AppErrorHandler {

    /**
     * Maps a Throwable to a friendly string using the provided context.
     */
    fun getFriendlyMessage(context: Context, throwable: Throwable?): String {
        val resId = getFriendlyMessageResId(throwable)
        return context.getString(resId)
    }

    /**
     * Maps a Throwable to a friendly string resource ID.
     */
    fun getFriendlyMessageResId(throwable: Throwable?): Int {
        // Order matters: the first three types are IOException subclasses, so they must come
        // before the IOException branch. A null throwable falls to error_unknown.
        return when (throwable) {
            is UnknownHostException -> R.string.error_network_unavailable
            is ConnectException -> R.string.error_network_unavailable
            is SocketTimeoutException -> R.string.error_network_timeout
            is IOException -> R.string.error_network_unavailable
            else -> R.string.error_unknown
        }
    }

    /**
     * Processes an API error message.
     * If the message looks technical (contains keywords or patterns),
     * it returns the provided defaultResId, otherwise it returns the original message.
     */
    fun formatApiError(context: Context, technicalMessage: String?, defaultResId: Int): String {
        if (technicalMessage.isNullOrBlank()) return context.getString(defaultResId)

        // If the message already contains Chinese characters, it's likely user-friendly.
        if (technicalMessage.any { it.code in 0x4E00..0x9FA5 }) {
            // This returns before the keyword and punctuation checks, so text with CJK characters
            // is kept even if it contains "500" or ":".
            return technicalMessage
        }

        // List of technical patterns or keywords that indicate a non-user-friendly message.
        val containsTechnicalKeyword = listOf(
            "timeout", "connection", "refused", "sql", "exception",
            "host", "error:", "server error", "network error", "code:",
            "http", "400", "401", "403", "404", "405", "500", "502", "503", "504",
            "unable to resolve", "failed to connect", "unexpected end of stream",
            "reset", "closed", "java.", "android.", "okhttp3.", "retrofit2."
        ).any { technicalMessage.contains(it, ignoreCase = true) }

        // Any one of these characters marks the text as technical, so "Out of stock." also yields
        // the default because of its period.
        val containsSpecialChars = listOf(".", "/", ":", "{", "}").any { technicalMessage.contains(it) }

        return if (containsTechnicalKeyword || containsSpecialChars) {
            context.getString(defaultResId)
        } else {
            technicalMessage
        }
    }
}
