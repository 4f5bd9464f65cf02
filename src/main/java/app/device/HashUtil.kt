/*
 * hmacSha256 signs UTF-8 text with the app secret and returns Base64; sha256 returns its digest as
 * lowercase hex through toHex.
 */
@file:JvmName("HashUtil")

package app.device

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun hmacSha256(data: String): String {
	// Returned empty if the algorithm is missing or the key is rejected.
	var digest = ""
	val skSpec = SecretKeySpec(AppInfo.appSecret.toByteArray(), "HmacSHA256")
	try {
		val bytes = data.toByteArray(StandardCharsets.UTF_8)
		val mac = Mac.getInstance(skSpec.algorithm)
		mac.init(skSpec)
		digest = Base64.encodeToString(mac.doFinal(bytes), Base64.DEFAULT)
	} catch (e: NoSuchAlgorithmException) {
		e.printStackTrace()
	} catch (e: InvalidKeyException) {
		e.printStackTrace()
	}

	return digest
}

fun sha256(str: String): String {
	val byteArray = MessageDigest.getInstance("SHA-256").digest(str.toByteArray())

	return toHex(byteArray)
}

fun toHex(byteArray: ByteArray): String {
	val result = StringBuilder()
	for (byte in byteArray) {
		val t = Integer.toHexString(byte.toInt() and 0xff)
		// Pads single-digit values so each byte yields two chars, e.g. 10 gives "0a".
		if (t.length == 1) {
			result.append("0")
		}
		result.append(t)
	}
	return result.toString()
}
