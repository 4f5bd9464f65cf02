/*
 * Feeds a ListView with one row per sub-device JSON object, showing the device's name and an icon
 * picked from extra.uiid. The owner must call setContext before rows are drawn, because inflation
 * and drawable loading use that context. setSubDevices stores the given list reference and does
 * not notify the view, so the caller must refresh the ListView itself.
 */
package com.galrenex.remotegateway.business.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galrenex.remotegateway.R

import org.json.JSONObject

import java.util.ArrayList

class SubDeviceAdapter : BaseAdapter() {
    /**
     * Stays null until setContext is called; icons are set only while it is non-null.
     */
    private var context: Context? = null

    private var subDevices = ArrayList<JSONObject?>()

    /**
     * Stored in each row view's tag, so a recycled row reuses its child views without looking them
     * up again.
     */
    class ViewHolder(view: View) {
        val nameView = view.findViewById<TextView>(R.id.sub_device_name)
        val iconView = view.findViewById<ImageView>(R.id.sub_device_icon)
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun setSubDevices(subDevices: ArrayList<JSONObject?>) {
        this.subDevices = subDevices
    }

    override fun getCount(): Int {
        return subDevices.size
    }

    override fun getItem(position: Int): Any {
        return subDevices[position]!!
    }

    /**
     * The position doubles as the id, so ids are not stable when the list is replaced.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // 根据 uiid 选择子设备图标
    private fun resolveIconRes(uiid: Int?): Int {
        // Maps uiid codes to icons; for example, 124 gives bulb. A null uiid (no extra object) and
        // any code not listed fall back to single_switch. A missing uiid also falls back, because
        // optInt returns 0 for it.
        return when (uiid) {
            118 -> {
                R.drawable.single_switch
            }
            119 -> {
                R.drawable.double_switch
            }
            120 -> {
                R.drawable.triple_switch
            }
            121 -> {
                R.drawable.mul_switch
            }
            131 -> {
                R.drawable.roller
            }
            132 -> {
                R.drawable.curtain
            }
            123, 124, 125, 148 -> {
                R.drawable.bulb
            }
            else -> {
                R.drawable.single_switch
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view = convertView
        val viewHolder: ViewHolder?
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.sub_device_item, null)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }

        viewHolder.nameView?.text = subDevices[position]!!.optString("name")

        val uiid = subDevices[position]!!.optJSONObject("extra")?.optInt("uiid")
        // When the context is null the drawable is null, which clears any icon left over from a
        // recycled row.
        viewHolder.iconView?.setImageDrawable(context?.let { ContextCompat.getDrawable(it, resolveIconRes(uiid)) })

        return view!!
    }
}
