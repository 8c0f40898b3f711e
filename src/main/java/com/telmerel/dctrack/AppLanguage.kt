/*
 * Stores the chosen app language in the "tracker" preferences and, on Android 13 and later, in the
 * platform per-app locales, which take precedence when the choice is read. set writes to both
 * places. initialize copies the stored choice to the platform only when the platform has none.
 * wrap gives an activity a context with that locale and its layout direction.
 */
package com.telmerel.dctrack

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

object AppLanguage {
    fun selected(context: Context): LanguageChoice {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
            // Only the language code of the first platform locale is used. An empty list falls
            // back to the preferences.
            if (!locales.isEmpty) return LanguageChoice.fromTag(locales.get(0).language)
        }
        return LanguageChoice.fromTag(context.getSharedPreferences("tracker", Context.MODE_PRIVATE).getString("language", ""))
    }

    fun set(context: Context, language: LanguageChoice) {
        context.getSharedPreferences("tracker", Context.MODE_PRIVATE).edit().putString("language", language.tag).apply()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList(language.locale)
    }

    fun wrap(context: Context): Context {
        val locale = selected(context).locale
        return context.createConfigurationContext(Configuration(context.resources.configuration).apply {
            setLocales(LocaleList(locale)); setLayoutDirection(locale)
        })
    }

    fun initialize(context: Context) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            val manager = context.getSystemService(LocaleManager::class.java)
            // The platform list is seeded only when it is empty, so a language already chosen in
            // system settings is not overwritten.
            if (manager.applicationLocales.isEmpty) manager.applicationLocales=LocaleList(selected(context).locale)
        }
    }
}
