/*
 * Orders country entries held as JSON object strings; CountryListLoader passes it to
 * Collections.sort. Each comparison reparses both strings, reads the current language code, and
 * picks the collator and name field from that code.
 */
package com.galrenex.remotegateway.business.login.country;

import kotlin.jvm.internal.Intrinsics;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import app.device.LocaleInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts countries given as JSON object strings by their localized name. When the language code is
 * "zh-hans", Chinese collation is applied to "chinese_name"; otherwise English collation is applied
 * to "en_name", the name the list shows then.
 */
public final class CountryComparator implements Comparator<Object> {
    @Override
    public int compare(Object obj1, Object obj2) {
        JSONObject cm1 = null;
        JSONObject cm2 = null;

        // Both arguments must be Strings. Invalid JSON is only printed here and leaves the object
        // null, so the null check below throws NullPointerException and ends the sort.
        try {
            cm1 = new JSONObject((String) obj1);
            cm2 = new JSONObject((String) obj2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collator collator;
        String name1, name2;
        // Only the exact code "zh-hans" selects Chinese collation; any other code, including other
        // Chinese variants, falls to English.
        if (!Intrinsics.areEqual(LocaleInfo.instance.getLanguageCode(), "zh-hans")) {
            collator = Collator.getInstance(Locale.ENGLISH);
            Intrinsics.checkExpressionValueIsNotNull(collator, "Collator.getInstance(Locale.ENGLISH)");
            if (cm1 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // optString returns "" for a missing field, and "" collates before any nonempty name,
            // so entries without a name sort first.
            name1 = cm1.optString("en_name");
            Intrinsics.checkExpressionValueIsNotNull(name1, "json1!!.optString(\"en_name\")");
            if (cm2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            name2 = cm2.optString("en_name");
            Intrinsics.checkExpressionValueIsNotNull(name2, "json2!!.optString(\"en_name\")");
        } else {
            collator = Collator.getInstance(Locale.CHINA);
            Intrinsics.checkExpressionValueIsNotNull(collator, "Collator.getInstance(Locale.CHINA)");
            if (cm1 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            name1 = cm1.optString("chinese_name");
            Intrinsics.checkExpressionValueIsNotNull(name1, "json1!!.optString(\"chinese_name\")");
            if (cm2 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            name2 = cm2.optString("chinese_name");
            Intrinsics.checkExpressionValueIsNotNull(name2, "json2!!.optString(\"chinese_name\")");
        }

        // The collator result is reduced to -1, 0 or 1; for "Chile" and "Chad" the English
        // collator returns a positive value, giving 1.
        return (collator.compare(name1, name2) < 0) ? -1
                : (collator.compare(name1, name2) > 0) ? 1 : 0;
    }
}
