package app.device

import android.content.Context
import java.util.Locale

/**
 * The language and country of the device's locale, in the forms the cloud and the country list use.
 */
class LocaleInfo {

	/**
	 * "zh-hans" or "zh-hant" for Chinese (by script, else by country), otherwise the language
	 * code, such as "en".
	 */
	fun getLanguageCode(): String {
		val locale = Locale.getDefault()
		if (locale.language != "zh") {
			return locale.language
		}
		val traditional = locale.script == "Hant" ||
			(locale.script.isEmpty() && locale.country in listOf("TW", "HK", "MO"))
		return if (traditional) "zh-hant" else "zh-hans"
	}

	companion object {
		@JvmField
		val instance = LocaleInfo()

		val languageCode: String
			get() = instance.getLanguageCode()

		fun getCountryCode(context: Context): String =
			context.resources.configuration.locales[0].country
	}
}
