/*
 * Checks that, with a zh-rCN configuration, the app created by Robolectric gets and stores the
 * privacy, user agreement and about page URLs under the zh-hans page path.
 */
package com.galrenex.remotegateway;

import static org.junit.Assert.assertEquals;

import app.device.AppPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    @Config(qualifiers = "zh-rCN")
    public void appStartStoresThePageUrlsOfTheLocale() throws Exception {
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        // Polls until the about URL is set, running the main looper between checks, and fails
        // after 15 seconds; the other two URLs are then read without waiting.
        Wait.until("the CMS batch", () -> !prefs.getAboutUrl().isEmpty());
        String pages = "https://appcms.cloudvendor.cn.example/pages/zh-hans/";
        assertEquals(pages + "privacy.html", prefs.getPrivacyUrl());
        assertEquals(pages + "userAgreement.html", prefs.getUserAgreementUrl());
        assertEquals(pages + "about.html", prefs.getAboutUrl());
    }
}
