/*
 * Holds a destination country as a name and code that Gson maps from the "name" and "code" keys.
 * Equality and hashing look only at the code. For display, the nested TargetCountry enum is
 * searched by code, ignoring case, and the result is turned into a flag emoji followed by the
 * German country name. Unknown codes fall back to DEFAULT.
 */
package de.dallera.app.models

import android.os.Build

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class TargetCountryItem(
        @SerializedName("name") var name: String? = null,
        @SerializedName("code") var countryCode: String? = null) : Serializable {

    companion object {
        /**
         * Shared, mutable presets. Their codes are uppercase but still resolve through byCode,
         * because byCode lowercases its input before comparing.
         */
        var germany = TargetCountryItem("Deutschland", "DEU")
        var austria = TargetCountryItem("Österreich", "AUT")

        private fun flagEmoji(countryCode: String?): String =
            when {
                // Below Lollipop no flag is shown; the empty result also makes toEmojiFlagString
                // leave out the separating space.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> ""
                else -> TargetCountry.byCode(countryCode).flag
            }

        fun toEmojiFlagString(countryCode: String?): String {
            val flag = flagEmoji(countryCode)
            return "$flag${if (flag.isEmpty()) "" else " "}${TargetCountry.byCode(countryCode).country}"
        }
    }

    override fun equals(other: Any?): Boolean {
        // The name is ignored here, so two items with the same code and different names are equal.
        return other is TargetCountryItem && this.countryCode == other.countryCode
    }

    override fun hashCode(): Int {
        // Hashes the same single field that equals compares, so equal items always share a hash. A
        // null code hashes to 0.
        return countryCode?.hashCode() ?: 0
    }

    fun toEmojiFlagString(): String = toEmojiFlagString(countryCode)

    override fun toString(): String {
        // The display text is returned in place of the data-class field dump.
        return toEmojiFlagString()
    }

    enum class TargetCountry(val country: String, val code: String, val flag: String) {
        BELGIUM("Belgien", "bel", "🇧🇪"),
        BULGARIA("Bulgarien", "bgr", "🇧🇬"),
        DENMARK("Dänemark", "dnk", "🇩🇰"),
        GERMANY("Deutschland", "deu", "🇩🇪"),
        ESTONIA("Estland", "est", "🇪🇪"),
        FINLAND("Finnland", "fin", "🇫🇮"),
        FRANCE("Frankreich", "fra", "🇫🇷"),
        GREAT_BRITAIN("Großbritannien", "gbr", "🇬🇧"),
        IRELAND("Irland", "irl", "🇮🇪"),
        ITALY("Italien", "ita", "🇮🇹"),
        CROATIA("Kroatien", "hrv", "🇭🇷"),
        LATVIA("Lettland", "lva", "🇱🇻"),
        LIECHTENSTEIN("Liechtenstein", "lie", "🇱🇮"),
        LITHUANIA("Litauen", "ltu", "🇱🇹"),
        LUXEMBOURG("Luxemburg", "lux", "🇱🇺"),
        MONACO("Monaco", "mco", "🇲🇨"),
        NETHERLANDS("Niederlande", "nld", "🇳🇱"),
        AUSTRIA("Österreich", "aut", "🇦🇹"),
        POLAND("Polen", "pol", "🇵🇱"),
        PORTUGAL("Portugal", "prt", "🇵🇹"),
        ROMANIA("Rumänien", "rou", "🇷🇴"),
        SWEDEN("Schweden", "swe", "🇸🇪"),
        SWITZERLAND("Schweiz", "che", "🇨🇭"),
        SLOVAKIA("Slowakei", "svk", "🇸🇰"),
        SLOVENIA("Slowenien", "svn", "🇸🇮"),
        SPAIN("Spanien", "esp", "🇪🇸"),
        CZECH_REPUBLIC("Tschechische Republik", "cze", "🇨🇿"),
        HUNGARY("Ungarn", "hun", "🇭🇺"),
        GREEK("Griechenland", "grc", "🇬🇷"),
        MALTA("Malta", "mlt", "🇲🇹"),
        CYPRUS("Zypern", "cyp", "🇨🇾"),
        TURKEY("Türkei", "tur", "🇹🇷"),
        DEFAULT("Unbekannt", "", "🏳️‍🌈");

        companion object {
            /**
             * Searches the entries in declaration order and returns the first whose code equals
             * the lowercased input, or DEFAULT if none does.
             */
            fun byCode(code: String?) = TargetCountry.values().find { it.code == code?.toLowerCase() } ?: DEFAULT
        }

    }
}
