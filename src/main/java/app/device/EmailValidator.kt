/*
 * Checks email address syntax by hand: after an optional NFC normalization the address is split at
 * its one '@', the local part is checked dot-element by dot-element and the domain label by label,
 * and the method returns false at the first rule broken. Non-ASCII text passes only when
 * allowUtf8Local is set.
 */
package app.device

import java.net.MalformedURLException
import java.net.URL
import java.text.Normalizer
import java.util.regex.Pattern

object EmailValidator {

	private val nonAscii = Pattern.compile("[^\\x00-\\x7f]")

	fun containsDigit(s: String?): Boolean {
		// True when any digit appears anywhere, e.g. "ab3" matches and "abc" does not.
		val p = Pattern.compile(".*\\d+.*")
		val m = p.matcher(s)

		return m.matches()
	}

	fun isValidEmail(email: String, allowUtf8Local: Boolean): Boolean {
		var address = email
		val hasUnicode = nonAscii.matcher(email).find()
		if (hasUnicode) {
			if (!allowUtf8Local) {
				return false
			}
			address = Normalizer.normalize(email, Normalizer.Form.NFC)
		}
		// Email address is too long.
		if (address.length > 254) {
			return false
		}
		// Separate local-part and domain.
		val parts = address.split("@").toTypedArray()
		// Zero or several '@' fail here; "a@" still gives two parts, and its empty domain is
		// rejected later.
		if (parts.size != 2) {
			return false
		}
		val localPart = parts[0]
		if (localPart.length > 64) {
			return false
		}
		var domain: String? = parts[1]
		if (domain == null || domain.length > 256) {
			return false
		}
		// .-separated elements of the local part.
		for (element in localPart.split(".").toTypedArray()) {
			if (element.isEmpty()) {
				return false
			}
			if (!hasUnicode) {
				if (!Pattern.matches("^[\\w!#$%&'*+\\-/=?^`{|}~]+$", element)) {
					return false
				}
			} else {
				// Each character must be an allowed ASCII character or, byte by byte, a UTF-8 sequence.
				for (i in 0 until element.length) {
					// Each char is encoded to bytes and re-read as ISO-8859-1, so every byte
					// becomes one char for the byte-range pattern.
					if (!Pattern.matches("^[\\w!#$%&'*+\\-/=?^`{|}~]+$", element[i].toString())
						&& !Pattern.matches(
							"(?:[\\xc2-\\xdf][\\x80-\\xbf])|(?:\\xe0[\\xa0-\\xbf][\\x80-\\xbf])|(?:[\\xe1-\\xec][\\x80-\\xbf]{2})|(?:\\xed[\\x80-\\x9f][\\x80-\\xbf])|(?:[\\xee-\\xef][\\x80-\\xbf]{2})|(?:\\xf0[\\x90-\\xbf][\\x80-\\xbf]{2})|(?:[\\xf1-\\xf3][\\x80-\\xbf]{3})|(?:\\xf4[\\x80-\\x8f][\\x80-\\xbf]{2})",
							String(element[i].toString().toByteArray(), Charsets.ISO_8859_1)
						)
					) {
						return false
					}
				}
			}
		}
		if (nonAscii.matcher(domain).find()) {
			if (!allowUtf8Local) {
				return false
			}
			domain = Normalizer.normalize(domain, Normalizer.Form.NFC)
		}
		// Unallowed characters.
		if (Pattern.compile("[\\x00-\\x20@:/]").matcher(domain).find()) {
			return false
		}
		// If URL parsing fails, the unparsed domain is kept.
		val url = "http://$domain"
		try {
			domain = URL(url).host
		} catch (e: MalformedURLException) {
			e.printStackTrace()
		}
		// Domain needs at least two labels; the last one must start with a letter.
		val labels = domain!!.split(".")
		if (labels.size < 2) {
			return false
		}
		for (i in labels.indices) {
			val label = labels[i]
			if (label == "" || label.length > 63) {
				return false
			}
			// For "mail.example.com", "mail" and "example" use the first pattern and "com" the
			// second, so "x.1com" fails.
			if (i < labels.size - 1) {
				if (!Pattern.matches("^[a-zA-Z0-9](?:[a-zA-Z0-9\\-]*[a-zA-Z0-9])?$", label)) {
					return false
				}
			} else if (!Pattern.matches("^[a-zA-Z](?:[a-zA-Z0-9\\-]*[a-zA-Z0-9])?$", label)) {
				return false
			}
		}
		return true
	}

	fun toSpacedHex(str: String): String {
		val hexArray = "0123456789ABCDEF".toCharArray()
		val sb = StringBuilder("")

		val bytes = str.toByteArray()
		for (j in bytes.indices) {
			// Each byte gives two uppercase hex digits from its high and low nibble, e.g. "Hi"
			// gives "48 69"; the trim drops the final space.
			sb.append(hexArray[bytes[j].toInt() and 0xf0 shr 4])
			sb.append(hexArray[bytes[j].toInt() and 0x0f])
			sb.append(' ')
		}

		return sb.toString().trim { it <= ' ' }
	}

}
