/*
 * Robolectric tests of the country list and its picker. They cover loading
 * LocaleRegionMapping.json through CountryListLoader, the list's sort order under different
 * locales, search in SelectCountryCodeScreen, and how LoginScreen fills in, restores and saves the
 * chosen country. The locale is switched per test with Robolectric qualifiers, so the default
 * tests run in English (US) while others run in French or Simplified Chinese. Each test begins
 * with the privacy policy marked as agreed.
 */
package com.galrenex.remotegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import app.device.AppPrefs;
import com.galrenex.remotegateway.business.login.LoginScreen;
import com.galrenex.remotegateway.business.login.country.CountryListListener;
import com.galrenex.remotegateway.business.login.country.CountryListLoader;
import com.galrenex.remotegateway.business.login.country.SelectCountryCodeScreen;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {
    private AppPrefs prefs;

    @Before
    public void agreed() {
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        // Runs before each test because every Robolectric test starts with a fresh application and
        // fresh preferences.
        prefs.setFirstOpen(false);
    }

    private static List<String> names(List<?> countries, String key) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object country : countries) {
            // Parses each item's string form as JSON, so the check works whatever type the loader
            // stores, as long as its toString is the JSON text.
            names.add(new JSONObject(country.toString()).getString(key));
        }
        return names;
    }

    private static ArrayList<?> loadCountries() throws Exception {
        // The listener adds to this list, so the result of the asynchronous load can be read once
        // Wait.until sees it is non-empty. Only the first result is returned.
        List<ArrayList<?>> loaded = new ArrayList<>();
        CountryListLoader loader = new CountryListLoader();
        loader.setContext(RuntimeEnvironment.getApplication());
        loader.setListener(new CountryListListener() {
            @Override
            public void onLoadFinished(ArrayList<?> list) {
                loaded.add(list);
            }

            @Override
            public void onLoadStarted() {
            }
        });
        // The asset file name is the only argument passed to the load.
        loader.execute("LocaleRegionMapping.json");
        Wait.until("the country list", () -> !loaded.isEmpty());
        return loaded.get(0);
    }

    private static void assertSortedByEnglishName(List<String> names) {
        // The strict less-than also fails on duplicate names. String.compareTo works by UTF-16
        // code units, so "Australia" sorts before "Brazil" because 'A' comes before 'B'.
        for (int i = 1; i < names.size(); i++) {
            assertTrue(names.get(i - 1).compareTo(names.get(i)) < 0);
        }
    }

    @Test
    public void listLoadsSortedByEnglishName() throws Exception {
        List<String> names = names(loadCountries(), "en_name");
        // The fixture holds 16 countries, so the first and last positions pin the ends of the
        // order.
        assertEquals(16, names.size());
        assertEquals("Australia", names.get(0));
        assertEquals("United States", names.get(15));
        assertSortedByEnglishName(names);
    }

    @Test
    @Config(qualifiers = "fr")
    public void listFollowsTheShownEnglishNameOutsideChinese() throws Exception {
        // Under a French locale the list is still expected in English-name order.
        assertSortedByEnglishName(names(loadCountries(), "en_name"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void listLoadsSortedByChineseNameInChinese() throws Exception {
        // Under zh-CN the list is ordered by chinese_name instead. The checks fix the first two
        // entries and China as the last of the 16.
        List<String> names = names(loadCountries(), "chinese_name");
        assertEquals("澳大利亚", names.get(0));
        assertEquals("巴西", names.get(1));
        assertEquals("中国", names.get(15));
    }

    private SelectCountryCodeScreen picker() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCountryCodeScreen.class)
                .putExtra("CountryCode", loadCountries());
        return Robolectric.buildActivity(SelectCountryCodeScreen.class, intent).setup().get();
    }

    private static List<String> shown(SelectCountryCodeScreen screen, String key) throws Exception {
        ListView list = screen.findViewById(R.id.searchListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the adapter's current items, so the result reflects the most recent
            // onQueryTextChange.
            names.add(((JSONObject) list.getAdapter().getItem(i)).getString(key));
        }
        return names;
    }

    @Test
    public void searchMatchesDigitsToPrefixAndLettersToEnglishNames() throws Exception {
        SelectCountryCodeScreen screen = picker();
        // "86" contains a digit, so it is matched against dialling prefixes and yields China and
        // Taiwan. "ITED" has no digit, so it is matched against English names regardless of case.
        screen.onQueryTextChange("86");
        assertEquals(List.of("China", "Taiwan"), shown(screen, "en_name"));
        screen.onQueryTextChange("ITED");
        assertEquals(List.of("United Kingdom", "United States"), shown(screen, "en_name"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void searchInChineseMatchesSimplifiedStartThenTraditionalName() throws Exception {
        SelectCountryCodeScreen screen = picker();
        // China is listed first, and again in its place
        assertEquals("中国", ((JSONObject) screen.getCountries().get(0)).getString("zh-Hans_name"));
        screen.onQueryTextChange("中国");
        // Simplified names starting with 中国 match, giving four hits in list order.
        assertEquals(List.of("中国", "中国台湾", "中国香港", "中国"), shown(screen, "zh-Hans_name"));
        screen.onQueryTextChange("國");
        // No simplified name starts with 國, so the search falls back to traditional names
        // containing it. That gives eight hits in list order, including 德國, where the character is
        // not at the start.
        assertEquals(List.of("中國", "德國", "法國", "美國", "中國台灣", "中國香港", "英國", "中國"),
                shown(screen, "zh-Hant_name"));
        screen.onQueryTextChange("国");
        // 国 starts no simplified name and appears in no traditional name, so nothing is shown. 中国
        // contains it but does not start with it.
        assertTrue(shown(screen, "zh-Hans_name").isEmpty());
    }

    private static String countryShown(Activity login) {
        return ((EditText) login.findViewById(R.id.countryEd)).getText().toString();
    }

    @Test
    public void localeRegionFillsTheCountryUnlessOneWasSaved() throws Exception {
        // In the default en-US locale, a fresh login screen shows United States(+1) and saves
        // region us and country US.
        LoginScreen login = Session.open();
        assertEquals("United States(+1)", countryShown(login));
        assertEquals("us", prefs.getRegion());
        assertEquals("US", prefs.getCountry());

        // With a name and prefix now saved, the next login screen shows them instead of the
        // locale's country.
        prefs.setEnName("Japan");
        prefs.setPrefix("+81");
        int mark = Wait.logMark();
        LoginScreen again = Robolectric.buildActivity(LoginScreen.class).setup().get();
        Wait.logged(mark, "onAsyncTaskFinish");
        assertEquals("Japan(+81)", countryShown(again));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleFillsChina() throws Exception {
        LoginScreen login = Session.open();
        assertEquals("中国(+86)", countryShown(login));
        assertEquals("cn", prefs.getRegion());
    }

    @Test
    public void pickerChoiceIsSavedAndShown() throws Exception {
        LoginScreen login = Session.open();
        login.findViewById(R.id.countryEd).performClick();
        // Robolectric does not pass results between activities by itself. The test therefore
        // builds the picker from the requested intent and hands its result back with
        // receiveResult.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;

        SelectCountryCodeScreen picker = Robolectric.buildActivity(SelectCountryCodeScreen.class, request).setup().get();
        picker.onQueryTextChange("ger");
        ListView results = picker.findViewById(R.id.searchListView);
        // Position 0 of the "ger" results is Germany. Choosing it finishes the picker with the
        // result intent.
        results.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // One choice saves the region, the country code and both Chinese names alongside the text
        // shown.
        assertEquals("Germany(+49)", countryShown(login));
        assertEquals("eu", prefs.getRegion());
        assertEquals("DE", prefs.getCountry());
        assertEquals("德国", prefs.getZhHansName());
        assertEquals("德國", prefs.getZhHantName());
    }
}
