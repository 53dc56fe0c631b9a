/*
 * Shows a bottom dialog with three linked wheels for province, city and area, read from a tree of
 * AreaData whose children sit in charp. onCreateView inflates the layout, binds and styles the
 * wheels and wires the cancel and OK buttons. setUiBeforShow fills the wheels, moves them to the
 * default names and adds listeners that refill the lower wheels when a higher one changes. The
 * wheels are lateinit and set only in onCreateView, so it must run before setUiBeforShow or any
 * click.
 */
package com.zenvenor.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenvenor.base.BottomDialog
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.hassan_food.R
import com.zenvenor.model.AreaData
import com.jakewharton.rxbinding3.view.clicks
import com.weigan.loopview.LoopView
import java.util.concurrent.TimeUnit

/**
 * areas must hold at least one province, and each province at least one city, because the lists
 * are built from index 0 of each level.
 */
class CityDialog(context: Context,
                 title: String,
                 areas: MutableList<AreaData>,
                 listener: (province: AreaData,
                            city: AreaData,
                            area: AreaData,
                            provincePostion: Int,
                            cityPostion: Int,
                            areaPostion: Int) -> Unit,
                 defaultProvince : String, defaultCity : String, defaultArea : String,
                 dialogContext: Context = context) : BottomDialog(dialogContext) {
    private var context : Context = context

    private var areas : MutableList<AreaData> = areas
    val list get() = areas

    lateinit var loopProvince : LoopView

    lateinit var loopCity : LoopView

    lateinit var loopArea : LoopView

    /**
     * Read when OK is tapped, so replacing it later changes which callback gets the province, city
     * and area nodes and their wheel indices.
     */
    var listener : ((AreaData, AreaData, AreaData, Int, Int, Int) -> Unit) = listener

    private var defaultProvince : String = defaultProvince

    private var defaultCity: String = defaultCity

    private var defaultArea: String = defaultArea

    private var title: String = title

    override fun onCreateView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_select_area,null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_select_title)
        val tvCancle = view.findViewById<TextView>(R.id.tv_dialog_select_cancle)
        val tvOk = view.findViewById<TextView>(R.id.tv_dialog_select_ok)
        loopProvince = view.findViewById(R.id.lv_dialog_select_province)
        loopCity = view.findViewById(R.id.lv_dialog_select_city)
        loopArea = view.findViewById(R.id.lv_dialog_select_area)
        tvTitle.text = title
        loopProvince.setTextSize(14f)
        loopCity.setTextSize(14f)
        loopArea.setTextSize(14f)
        loopProvince.setDividerColor(context.getColorEx(com.zenvenor.common_ui.R.color.divider))
        loopCity.setDividerColor(context.getColorEx(com.zenvenor.common_ui.R.color.divider))
        loopArea.setDividerColor(context.getColorEx(com.zenvenor.common_ui.R.color.divider))
        loopProvince.setNotLoop()
        loopCity.setNotLoop()
        loopArea.setNotLoop()
        // throttleFirst keeps the first tap and drops any in the next second, so a double tap
        // cannot fire twice.
        tvCancle.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            dismiss()
        }
        tvOk.clicks().throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe {
            dismiss()
            // Nodes are found by walking charp with the wheel indices. For example, indices 2, 0
            // and 4 give areas[2].charp[0].charp[4].
            listener.invoke(areas[loopProvince.selectedItem],
                areas[loopProvince.selectedItem].charp[loopCity.selectedItem],
                areas[loopProvince.selectedItem].charp[loopCity.selectedItem].charp[loopArea.selectedItem],
                loopProvince.selectedItem,
                loopCity.selectedItem,
                loopArea.selectedItem)
        }
        return  view
    }

    override fun setUiBeforShow() {
        val listProvince = mutableListOf<String>()
        val listCity = mutableListOf<String>()
        val listArea = mutableListOf<String>()
        areas.forEach { listProvince.add(it.name)  }
        // Defaults count only when all three names are given. A name that is not found falls back
        // to index 0, and each lower list is built from the resolved parent.
        if (defaultProvince.isNotEmpty() && defaultCity.isNotEmpty() && defaultArea.isNotEmpty()) {
            var indexDefaultProvince = listProvince.indexOf(defaultProvince)
            if (indexDefaultProvince < 0) indexDefaultProvince = 0
            areas[indexDefaultProvince].charp.forEach { listCity.add(it.name) }
            var indexDefaultCity = listCity.indexOf(defaultCity)
            if (indexDefaultCity < 0) indexDefaultCity = 0
            areas[indexDefaultProvince].charp[indexDefaultCity].charp.forEach { listArea.add(it.name) }
            var indexDefaultArea = listArea.indexOf(defaultArea)
            if (indexDefaultArea < 0) indexDefaultArea = 0
            loopProvince.setItems(listProvince)
            loopCity.setItems(listCity)
            loopArea.setItems(listArea)
            loopProvince.setInitPosition(indexDefaultProvince)
            loopCity.setInitPosition(indexDefaultCity)
            loopArea.setInitPosition(indexDefaultArea)
        } else {
            areas[0].charp.forEach { listCity.add(it.name) }
            areas[0].charp[0].charp.forEach { listArea.add(it.name) }
            loopProvince.setItems(listProvince)
            loopCity.setItems(listCity)
            loopArea.setItems(listArea)
        }
        // A city change rebuilds the area list for the current province and city and returns the
        // area wheel to 0. This keeps its index within the list that OK reads.
        loopCity.setListener { index ->
            val p = loopProvince.selectedItem
            val c = loopCity.selectedItem
            listArea.clear()
            areas[p].charp[c].charp.forEach { listArea.add(it.name) }
            loopArea.setItems(listArea)
            loopArea.setCurrentPosition(0)
        }
        // A province change rebuilds the cities from it and the areas from its first city, then
        // returns both wheels to 0. For example, province 3 lists areas[3].charp and
        // areas[3].charp[0].charp.
        loopProvince.setListener { index ->
            val p = loopProvince.selectedItem
            listCity.clear()
            listArea.clear()
            areas[p].charp.forEach { listCity.add(it.name) }
            areas[p].charp[0].charp.forEach { listArea.add(it.name) }
            loopCity.setItems(listCity)
            loopArea.setItems(listArea)
            loopCity.setCurrentPosition(0)
            loopArea.setCurrentPosition(0)
        }

    }


}
