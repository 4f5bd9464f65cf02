/*
 * Renders country dialing entries, held as JSON objects, into list rows with one object per
 * position. getView reuses a recycled row through the ViewHolder kept in its tag, then fills the
 * name and prefix from the object at that position. The caller must fill codeArrays and set
 * context before attaching the adapter.
 */
package com.galrenex.remotegateway.business.login.country

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.device.LocaleInfo
import com.galrenex.remotegateway.R
import org.json.JSONObject

internal class CountryCodeAdapter : BaseAdapter() {
    var context: Context? = null
    var codeArrays: ArrayList<JSONObject> = ArrayList()

    override fun getCount(): Int {
        return codeArrays.size
    }

    override fun getItem(position: Int): Any {
        return codeArrays[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        if (convertView == null) {
            // context is read only here, so it has to be set before the first row is drawn.
            convertView = LayoutInflater.from(context).inflate(R.layout.country_code_item, null)
            viewHolder = ViewHolder(convertView)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        // Only the exact code "zh-hans" shows the simplified name, and every other code, including
        // other Chinese variants, falls back to en_name. A missing key gives an empty string from
        // optString, so the row shows blank text.
        if (LocaleInfo.instance.getLanguageCode() == "zh-hans") {
            viewHolder.countryNameView?.text =
                codeArrays[position]
                    .optString("zh-Hans_name")
        } else {
            viewHolder.countryNameView?.text =
                codeArrays[position].optString("en_name")
        }
        viewHolder.countryCodeView?.text =
            codeArrays[position].optString("prefix")


        return convertView!!
    }

    internal class ViewHolder(view: View) {
        val countryNameView: TextView?  = view.findViewById<TextView>(R.id.country_name)
        val countryCodeView: TextView?  = view.findViewById<TextView>(R.id.country_code)

    }
}
