/*
 * Lists the app's two selectable languages, each with its stored tag, its locale and its label
 * string.
 */
package com.telmerel.dctrack

import java.util.Locale

enum class LanguageChoice(val tag: String, val locale: Locale, val labelResource: Int) {
    English("en", Locale.ENGLISH, R.string.language_english),
    Romanian("ro", Locale("ro"), R.string.language_romanian);

    companion object {
        // An unknown or empty tag gives English.
        fun fromTag(tag: String?) = entries.firstOrNull { it.tag == tag } ?: English
    }
}
