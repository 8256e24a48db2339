package app.tcf.restrictions

/**
 * The languages the vendor list is translated into (upper-case ISO 639-1 codes).
 */
object LanguageValidator {
    private val languages = setOf(
        "BG", "CA", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "FI", "FR", "HR", "HU", "IT", "JA", "LT", "LV", "MT",
        "NL", "NO", "PL", "PT", "RO", "RU", "SK", "SL", "SR", "SV", "TR", "ZH"
    )

    fun isSupported(lang: String): Boolean = languages.contains(lang.toUpperCase())
}
