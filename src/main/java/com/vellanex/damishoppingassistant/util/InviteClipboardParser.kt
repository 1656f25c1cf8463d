/*
 * Extracts an invite code from pasted text by trying a bracket-prefixed labelled form, then any
 * labelled form, then a bare single-line code. readInviteCodeFromClipboard only feeds the
 * clipboard's first item into parseInviteCode.
 */
package com.vellanex.damishoppingassistant.util

import android.content.ClipboardManager
import android.content.Context

object InviteClipboardParser {

    private val LABEL_INVITE = Regex(
        """邀请码\s*[:：]\s*([A-Za-z0-9]{4,32})""",
    )

    private val BRACKET_INVITE = Regex(
        """【大咪[^】]*】\s*邀请码\s*[:：]\s*([A-Za-z0-9]{4,32})""",
    )

    private val STANDALONE_CODE = Regex("""^[A-Za-z0-9]{4,32}$""")

    /**
     * Returns null when there is no clipboard service, no clip or no items. coerceToText turns a
     * non-text first item into text before it is parsed.
     */
    fun readInviteCodeFromClipboard(context: Context): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount <= 0) return null
        val text = clip.getItemAt(0).coerceToText(context)?.toString() ?: return null
        return parseInviteCode(text)
    }

    fun parseInviteCode(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // The bracket-prefixed pattern is tried first, so its code wins even when a plain labelled
        // code appears earlier in the text.
        BRACKET_INVITE.find(s)?.let { m ->
            val code = m.groupValues[1]
            if (looksLikeInviteCode(code)) return code
        }
        LABEL_INVITE.find(s)?.let { m ->
            val code = m.groupValues[1]
            if (looksLikeInviteCode(code)) return code
        }
        // The fallback accepts exactly one non-blank line made wholly of 4 to 32 ASCII letters or
        // digits. For example, "  AB12CD\n\n" gives "AB12CD", while two such lines give null.
        val lines = s.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size == 1 && STANDALONE_CODE.matches(lines[0]) && looksLikeInviteCode(lines[0])) {
            return lines[0]
        }
        return null
    }

    private fun looksLikeInviteCode(s: String): Boolean {
        if (s.length !in 4..32) return false
        return s.all { it.isLetterOrDigit() }
    }
}
