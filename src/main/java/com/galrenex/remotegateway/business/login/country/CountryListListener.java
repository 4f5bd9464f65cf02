/*
 * Receives CountryListLoader's start notice and its sorted country strings.
 */
package com.galrenex.remotegateway.business.login.country;

import java.util.ArrayList;

public interface CountryListListener {
    void onLoadFinished(ArrayList<?> aList);

    void onLoadStarted();
}
