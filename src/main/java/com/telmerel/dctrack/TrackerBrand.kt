/*
 * Builds a branding record from a string map. Each field is kept only if it passes its own check,
 * and otherwise the constructor default is used.
 */
package com.telmerel.dctrack

data class TrackerBrand(
  val name: String = "DCtrack",
  val company: String = "Example Company",
  val accent: String = "#FF860A",
  val green: String = "#384726",
  val logoUrl: String = "/DCtrack/brand/dc-icon-orange.svg",
  val defaultTheme: String = "System"
) {
  companion object {
    fun fromValues(values: Map<String, String>): TrackerBrand {
      val defaults = TrackerBrand()
      val themes = mapOf("dark" to "Dark", "light" to "Light", "tac" to "Tac", "system" to "System")
      val logoPattern = Regex("data:image/png;base64,[A-Za-z0-9+/]+=*")
      val rawLogo = values["logoUrl"].orEmpty()
      // Only the default logo or an inline PNG of bounded size is accepted.
      val logo = rawLogo.takeIf {
        it.isEmpty() || it == defaults.logoUrl || (it.length <= 220_000 && logoPattern.matches(it))
      }.orEmpty()
      // Theme keys must be lowercase: "dark" gives Dark, but "Dark" or a missing key gives System.
      return TrackerBrand(
        name = values.text("name", 40, defaults.name),
        company = values.text("company", 80, defaults.company),
        accent = values.colour("accent", defaults.accent),
        green = values.colour("green", defaults.green),
        logoUrl = logo,
        defaultTheme = themes[values["defaultTheme"]] ?: "System"
      )
    }

    /**
     * A name of 41 characters, or one of only spaces, falls back to DCtrack. Accepted values are
     * stored trimmed.
     */
    private fun Map<String, String>.text(key: String, max: Int, fallback: String) = this[key]?.trim()?.takeIf { it.isNotBlank() && it.length <= max } ?: fallback

    /**
     * Only # plus six hex digits passes, so #fff falls back to the default.
     */
    private fun Map<String, String>.colour(key: String, fallback: String) = this[key]?.takeIf { Regex("#[a-fA-F0-9]{6}").matches(it) } ?: fallback
  }
}
