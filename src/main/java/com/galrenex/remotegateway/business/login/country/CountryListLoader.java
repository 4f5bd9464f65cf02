/*
 * Background loader that reads a JSON array from the asset file named by the first execute
 * argument, keeps each element as a JSON string and sorts the list with CountryComparator.
 * setContext and setListener must be called before execute, because the context supplies the
 * assets. The listener gets onLoadStarted before loading and onLoadFinished with the list
 * afterwards, both on the main thread. Read or parse failures are printed and yield an empty list.
 */
package com.galrenex.remotegateway.business.login.country;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CountryListLoader extends AsyncTask<String, Void, ArrayList<?>> {
    private Context context;
    private CountryListListener listener;

    @Override
    protected ArrayList<?> doInBackground(String... args) {
        Intrinsics.checkParameterIsNotNull(args, "params");
        ArrayList<String> list = new ArrayList<String>();
        BufferedReader br = null;
        InputStreamReader inputReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assets;
            if (context != null) {
                assets = context.getAssets();
            } else {
                assets = null;
            }
            InputStream inputStream = null;
            if (args[0] != null && assets != null) {
                inputStream = assets.open(args[0]);
            }
            inputReader = new InputStreamReader(inputStream);
            br = new BufferedReader(inputReader);
            String line;
            // Lines are joined without separators, which is fine because JSON needs no newlines
            // between tokens.
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch ( IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    // Closing the BufferedReader also closes the InputStreamReader and the asset
                    // stream, so the second close has no further effect.
                    br.close();
                }
                if (inputReader !=null ) {
                    inputReader.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        JSONArray jsonArray = null;
        try {
            // A missing asset leaves the text empty, so this throws JSONException and the empty
            // list is returned.
            jsonArray = new JSONArray(stringBuilder.toString());
            int length = jsonArray.length();
            JSONObject jsonObject= null;
            for (int i = 0; i < length; ++ i) {
                jsonObject = jsonArray.optJSONObject(i);
                // Each element is stored as its JSON text so the comparator can reparse it.
                list.add(jsonObject.toString());
            }
            Collections.sort(list, new CountryComparator());
        } catch ( JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onPostExecute(ArrayList<?> result) {
        // After a read or parse failure the list is empty, not null.
        Intrinsics.checkParameterIsNotNull(result, "stringArray");
        if (listener != null) {
            listener.onLoadFinished(result);
        }
    }

    public final void setListener(CountryListListener countryListListener) {
        this.listener = countryListListener;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onLoadStarted();
        }
    }
}
