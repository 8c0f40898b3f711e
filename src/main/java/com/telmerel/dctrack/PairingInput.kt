/*
 * Recognizes pairing input as a code, which is checked after normalization, or as a 43-character
 * legacy token, which is checked on the trimmed raw text.
 */
package com.telmerel.dctrack

import java.util.Locale

object PairingInput {
    private val compactCode = Regex("[a-z]{9,24}")
    /**
     * Example: "Alpha-Bravo  charlie delta" normalizes to "alpha bravo charlie delta" and matches
     * here.
     */
    private val legacyCode = Regex("[a-z]+ [a-z]+ [a-z]+ [a-z]+")

    // Lowercases the code and collapses whitespace and dashes into single spaces.
    fun normalizeCode(input: String): String =
        input.trim().lowercase(Locale.ROOT).split(Regex("[\\s-]+")).joinToString(" ")

    fun isCode(input: String): Boolean {
        val code = normalizeCode(input)
        return compactCode.matches(code) || legacyCode.matches(code)
    }

    fun isLegacyToken(input: String): Boolean = Regex("[A-Za-z0-9_-]{43}").matches(input.trim())
}
