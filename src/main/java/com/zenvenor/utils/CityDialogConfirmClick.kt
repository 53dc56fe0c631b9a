/*
 * Reads the three wheel positions from CityDialog, uses them as indices into its nested list
 * (provinces, each with cities in charp, each with areas in charp), then dismisses the dialog and
 * reports the chosen entries and positions through its listener.
 */
package com.zenvenor.utils

import android.view.View
import com.zenvenor.model.AreaData
import io.reactivex.functions.Consumer

/**
 * description：点击确定地址dialog
 */
class CityDialogConfirmClick<T>(private val clickedView: View?,
                                private val dialog: CityDialog): Consumer<Unit>{
    override fun accept(t: Unit?) {
        // Positions index the lists directly; an out-of-range position throws rather than falling
        // back.
        val provincesPos = dialog.loopProvince.selectedItem
        val citysPos = dialog.loopCity.selectedItem
        val areaPos = dialog.loopArea.selectedItem
        val provincesName = dialog.list[provincesPos].name
        val citysName = dialog.list[provincesPos].charp[citysPos].name
        val areaName = dialog.list[provincesPos].charp[citysPos].charp[areaPos].name
        //获取code
        val provincesId =  dialog.list[provincesPos].code
        val provinceOneId =  dialog.list[provincesPos].charp[citysPos].code//二级
        val provinceTwoId =  dialog.list[provincesPos].charp[citysPos].charp[areaPos].code
        // Dismisses first, then passes the three entries followed by the three wheel positions, in
        // province, city, area order (CityDialog's listener type).
        dialog.dismiss()
        dialog.listener.invoke(dialog.list[provincesPos], dialog.list[provincesPos].charp[citysPos], dialog.list[provincesPos].charp[citysPos].charp[areaPos], provincesPos, citysPos, areaPos)
    }

}
