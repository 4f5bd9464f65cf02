/*
 * Keeps the app's settings and session data in one private SharedPreferences file named
 * "app_prefs", with one key per getter and setter pair. Text getters go through text(), so a key
 * that was never set reads as the empty string rather than null. Flags read false until set,
 * except firstOpen, which reads true, and levelExpiredAt reads 0. Android hands out one
 * preferences object per file name in a process, so separate AppPrefs instances share and see the
 * same values.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved state. Text values read as "" until they are set.
 */
public class AppPrefs {

    private final SharedPreferences preferences;

    public AppPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app. The fixed name is what ties every AppPrefs
        // instance to the same stored values.
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    private String text(String key) {
        // The "" fallback lets callers compare or concatenate without a null check. Passing null
        // to a setter removes the key, which then reads back as "" again.
        return preferences.getString(key, "");
    }

    private void putText(String key, String value) {
        // Each setter opens and applies its own editor, so setting several fields queues several
        // separate writes. apply() updates the in-memory values at once, so a getter called right
        // after the setter already sees the new value while the disk write finishes later.
        preferences.edit().putString(key, value).apply();
    }

    private void putFlag(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getCountry() { return text("country"); }
    public void setCountry(String value) { putText("country", value); }

    public String getPrefix() { return text("prefix"); }
    public void setPrefix(String value) { putText("prefix", value); }

    public String getZhHansName() { return text("zhHansName"); }
    public void setZhHansName(String value) { putText("zhHansName", value); }

    public String getZhHantName() { return text("zhHantName"); }
    public void setZhHantName(String value) { putText("zhHantName", value); }

    public String getEnName() { return text("enName"); }
    public void setEnName(String value) { putText("enName", value); }

    /**
     * The cloud region ("cn", "as", "us", "eu") that picks the API host.
     */
    public String getRegion() { return text("region"); }
    public void setRegion(String value) { putText("region", value); }

    /**
     * The login's access token.
     */
    public String getAt() { return text("at"); }
    public void setAt(String value) { putText("at", value); }

    public String getUserAccount() { return text("userAccount"); }
    public void setUserAccount(String value) { putText("userAccount", value); }

    public String getAccountLevel() { return text("accountLevel"); }
    public void setAccountLevel(String value) { putText("accountLevel", value); }

    /**
     * Written with putLong directly, because the private helpers only cover strings and booleans.
     * It reads 0 until it is set.
     */
    public long getLevelExpiredAt() { return preferences.getLong("levelExpiredAt", 0L); }
    public void setLevelExpiredAt(long value) { preferences.edit().putLong("levelExpiredAt", value).apply(); }

    public String getUserApiKey() { return text("userApiKey"); }
    public void setUserApiKey(String value) { putText("userApiKey", value); }

    public String getNickName() { return text("nickName"); }
    public void setNickName(String value) { putText("nickName", value); }

    public boolean getPasswordVisible() { return preferences.getBoolean("passwordVisible", false); }
    public void setPasswordVisible(boolean value) { putFlag("passwordVisible", value); }

    /**
     * Reads false on a fresh install. BaseActivity's session-expired dialog sets it back to false
     * before returning to the login screen.
     */
    public boolean isLogin() { return preferences.getBoolean("login", false); }
    public void setLogin(boolean value) { putFlag("login", value); }

    /**
     * True until the user agrees to the privacy policy.
     */
    public boolean isFirstOpen() { return preferences.getBoolean("firstOpen", true); }
    /**
     * CountryTest clears this before every test so that screens behave as if the policy was
     * already accepted.
     */
    public void setFirstOpen(boolean value) { putFlag("firstOpen", value); }

    public String getDeviceName() { return text("deviceName"); }
    public void setDeviceName(String value) { putText("deviceName", value); }

    public String getDeviceid() { return text("deviceid"); }
    public void setDeviceid(String value) { putText("deviceid", value); }

    public String getDeviceKey() { return text("deviceKey"); }
    public void setDeviceKey(String value) { putText("deviceKey", value); }

    public String getWsUrl() { return text("wsUrl"); }
    public void setWsUrl(String value) { putText("wsUrl", value); }

    public String getPrivacyUrl() { return text("privacyUrl"); }
    public void setPrivacyUrl(String value) { putText("privacyUrl", value); }

    public String getUserAgreementUrl() { return text("userAgreementUrl"); }
    public void setUserAgreementUrl(String value) { putText("userAgreementUrl", value); }

    public String getAboutUrl() { return text("aboutUrl"); }
    public void setAboutUrl(String value) { putText("aboutUrl", value); }
}
