package app.device

import android.content.Context
import android.provider.Settings

/**
 * The app's own credentials for its cloud and facts about the installed app.
 */
class AppInfo {

	/**
	 * Sent as X-CK-Appid with every signed request.
	 */
	fun getAppId(): String = appId

	fun getVersionName(context: Context): String? =
		context.packageManager.getPackageInfo(context.packageName, 0).versionName

	/**
	 * Compares dotted versions part by part, a missing part counting as 0: 1 when a is newer than
	 * b, -1 when it is older, 0 when they are equal. "1.10" is newer than "1.9".
	 */
	fun compareVersions(a: String?, b: String?): Int {
		val left = a.orEmpty().split(".")
		val right = b.orEmpty().split(".")
		for (i in 0 until maxOf(left.size, right.size)) {
			val x = left.getOrNull(i)?.toIntOrNull() ?: 0
			val y = right.getOrNull(i)?.toIntOrNull() ?: 0
			if (x != y) {
				return if (x > y) 1 else -1
			}
		}
		return 0
	}

	companion object {
		/**
		 * Secret of the login body's HMAC signature.
		 */
		const val appSecret = "gateway-app-secret-7f3c9a"

		private const val appId = "gateway-app-id-52d1e8"

		@JvmField
		val instance = AppInfo()

		fun getAndroidId(context: Context): String? =
			Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
	}
}
