/*
 * Lets the user pick a country dialing entry from a list the caller passes in, and returns the
 * choice as result extras. onCreate parses the "CountryCode" extra into countries and shows it
 * through a CountryCodeAdapter. Each change to the search text runs filterCountries over that same
 * list and shows the matches in a second list view with a fresh adapter. A click in either list
 * returns the same six fields with RESULT_OK, while the back button returns RESULT_CANCELED. The
 * activity registers itself with ActivityStack in onCreate and removes itself in onDestroy.
 */
package com.galrenex.remotegateway.business.login.country

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import app.log.FileLogger
import app.device.EmailValidator
import app.device.LocaleInfo
import com.galrenex.remotegateway.R
import com.galrenex.remotegateway.business.ActivityStack
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

@SuppressLint("NonConstantResourceId")
class SelectCountryCodeScreen : AppCompatActivity(), SearchView.OnQueryTextListener {
    /**
     * Holds the parsed entries in display order. Clicks in the full list use their position to
     * index straight into this list, so it must stay in step with the adapter's copy.
     */
    var countries: ArrayList<JSONObject>? = null
        private set
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_country_code_layout)
        ActivityStack.instanceLazy.push(this)
        findViewById<ImageView>(R.id.backButton)!!.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        countries = ArrayList()
        val searchView = findViewById<SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(this)
        searchView.isSubmitButtonEnabled = false
        searchView.isIconifiedByDefault = false
        searchView.isIconified = false

        val chinaArray = ArrayList<JSONObject>()
        // The extra is read as a list of JSON strings, one country per element.
        val countryCodes = intent.extras?.get("CountryCode") as java.util.ArrayList<String>
         for (i in countryCodes.indices) {
             try {
                 val jso = JSONObject(countryCodes[i])
                 if (jso.optString("en_name") == "China") {
                     chinaArray.add(jso)
                 }
                 countries!!.add(jso)
             } catch (e: JSONException) {
                 e.printStackTrace()
             }
        }

        // outside English, China is listed first
        if (!LocaleInfo.instance.getLanguageCode().equals("en")) {
            // Inserts the first China entry a second time at the top. In non-English locales it
            // then appears both first and at its original position, and filterCountries can return
            // it twice.
            countries!!.add(0, chinaArray[0])
        }
        val countryCodeAdapter = CountryCodeAdapter()
        countryCodeAdapter.context = this
        // The adapter copies the list after the China insertion, so its positions match countries.
        countryCodeAdapter.codeArrays.addAll(countries!!)
        val listView = findViewById<ListView>(R.id.listview)
        listView!!.adapter = countryCodeAdapter
        listView.onItemClickListener =
            OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, l: Long ->
                val zh_Hans_name = countries!![position].optString("zh-Hans_name")
                val zh_Hant_name = countries!![position].optString("zh-Hant_name")
                val en_name = countries!![position].optString("en_name")
                val prefix = countries!![position].optString("prefix")
                val region = countries!![position].optString("region")
                val country = countries!![position].optString("country")
                val intent = Intent()
                intent.putExtra("region", region)
                intent.putExtra("country", country)
                intent.putExtra("prefix", prefix)
                intent.putExtra("zh-Hans_name", zh_Hans_name)
                intent.putExtra("zh-Hant_name", zh_Hant_name)
                intent.putExtra("en_name", en_name)
                setResult(RESULT_OK, intent)
                finish()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.instanceLazy.remove(this)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        FileLogger.info("SelectCountryCode", "onQueryTextChange newText:$newText")
        val jsons = filterCountries(newText)
        // Every change, including clearing the text, switches to the search list, and nothing here
        // shows the full list again.
        findViewById<ListView>(R.id.searchListView)!!.visibility = View.VISIBLE
        findViewById<ListView>(R.id.listview)!!.visibility = View.GONE
        val countryCodeAdapter = CountryCodeAdapter()
        countryCodeAdapter.context = this@SelectCountryCodeScreen
        // The click listener below reads from jsons, the same list this adapter shows, so search
        // positions map to the filtered entries and not to countries.
        countryCodeAdapter.codeArrays = jsons

        findViewById<ListView>(R.id.searchListView)!!.adapter = countryCodeAdapter
        findViewById<ListView>(R.id.searchListView)!!.onItemClickListener =
            OnItemClickListener { parent: AdapterView<*>?, view: View?, pos: Int, l: Long ->
                val zh_Hans_name = jsons[pos].optString("zh-Hans_name")
                val zh_Hant_name = jsons[pos].optString("zh-Hant_name")
                val en_name = jsons[pos].optString("en_name")
                val prefix = jsons[pos].optString("prefix")
                val region = jsons[pos].optString("region")
                val country = jsons[pos].optString("country")
                val intent = Intent()
                intent.putExtra("region", region)
                intent.putExtra("country", country)
                intent.putExtra("prefix", prefix)
                intent.putExtra("zh-Hans_name", zh_Hans_name)
                intent.putExtra("zh-Hant_name", zh_Hant_name)
                intent.putExtra("en_name", en_name)
                setResult(RESULT_OK, intent)
                finish()
            }
        // Returning false leaves any default handling of the query to the SearchView.
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        FileLogger.info("SelectCountryCode", "onQueryTextSubmit query:$query")
        return false
    }

    fun filterCountries(query: String): ArrayList<JSONObject> {
        val isEnglish = LocaleInfo.instance.getLanguageCode().equals("en")
        val result = ArrayList<JSONObject>()
        run {
            var i = 0
            val len: Int = countries!!.size
            while (i < len) {
                var index = -1
                // digits are matched against the dialing prefix, anything else against the localized name
                index = if (EmailValidator.containsDigit(query)) {
                    countries!![i].optString("prefix").indexOf(query, 0, false)
                } else if (isEnglish) {
                    // In English, both the name and the query are lowercased with the default
                    // locale, so a match anywhere in en_name counts regardless of case.
                    countries!![i].optString("en_name").lowercase(Locale.getDefault()).indexOf(
                        query.lowercase(Locale.getDefault()),
                        0, false
                    )
                } else {
                    val zhIndex =
                        countries!![i].optString("zh-Hans_name").indexOf(query, 0, false)
                    // A hit in the simplified name counts only at position 0. A hit further in is
                    // discarded, and the traditional name, matched anywhere, decides instead. An
                    // empty query gives index 0 in every branch that reaches indexOf, so every
                    // country is returned.
                    if (zhIndex == 0) zhIndex else countries!![i].optString("zh-Hant_name").indexOf(query, 0, false)
                }
                if (index != -1) {
                    result.add(countries!![i])
                }
                i++
            }
        }
        return result
    }
}
