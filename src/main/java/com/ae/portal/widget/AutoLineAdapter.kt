/*
 * Shows each AutoLineData as one text row: a profile label built from its display name and speed,
 * then a quality tag of poor, best or good. A row whose url equals currentUrl turns blue and gets
 * a current tag. When isShowLineInfo is set, the row also shows the url without its https prefix.
 * The best line is picked once, at construction, so later edits to the list do not move the best
 * tag.
 */
package com.ae.portal.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ae.portal.R
import com.ae.portal.datamodel.AutoLineData

class AutoLineAdapter(
        private val context: Context,
        private var dataList: MutableList<AutoLineData>,
        private val currentUrl: String
) : BaseAdapter() {

    /**
     * Stays null when no line has speed above -1. On ties, minByOrNull keeps the first one; for
     * speeds [-1, 300, 120] the 120 line is chosen.
     */
    private val bestAutoLine: AutoLineData?

    init {
        // Fastest line among those with a measured speed
        bestAutoLine =
                dataList.filter { it.speed > -1 }.minByOrNull { it.speed }
    }


    override fun getCount(): Int = dataList.size

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is ignored, which is why the
        // ViewHolder lint warning is suppressed.
        val view =
                LayoutInflater.from(context).inflate(
                        android.R.layout.simple_list_item_1, null, false
                )
        val tv = view as TextView
        if (position < dataList.size) {
            val url = dataList[position].url
            val speed = dataList[position].speed


            // displayName must be an integer string, or toInt throws NumberFormatException.
            tv.text = context.getString(R.string.route_profile, dataList[position].displayName.toInt(), speed.toString())
            tv.setTextColor(Color.DKGRAY)
            tv.append(" ")
            // The poor check runs first, so a line at 1000 or more is never tagged best. With
            // speeds [1500, 2000], the 1500 line is bestAutoLine but is still shown as poor.
            if (speed >= 1000) {
                tv.append(context.getString(R.string.route_poor))
            } else if (bestAutoLine?.url.contentEquals(url)) {
                tv.append(context.getString(R.string.route_best))
            } else if (speed < 1000) {
                tv.append(context.getString(R.string.route_good))
            }
            // The blue color replaces the dark gray set above, and the current tag follows the
            // quality tag.
            if (!TextUtils.isEmpty(currentUrl) &&
                    url == currentUrl
            ) {
                tv.setTextColor(Color.BLUE)
                tv.append(" ")
                tv.append(context.getString(R.string.route_current))
            }
            if (isShowLineInfo) {
                tv.append("\n")
                tv.append(url.replace("https://", ""))
            }
        }
        return tv
    }

    /**
     * This is read inside getView, so changing it only affects rows built after the change.
     */
    var isShowLineInfo: Boolean = false

    override fun getItem(position: Int): AutoLineData = dataList[position]

    override fun getItemId(position: Int): Long = position.toLong()
}
