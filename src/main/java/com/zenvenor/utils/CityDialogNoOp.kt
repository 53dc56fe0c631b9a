/*
 * Six-String callback that takes province, city and area arguments and ignores them.
 */
package com.zenvenor.utils

internal object CityDialogNoOp : (String, String, String, String, String,String) -> Unit {
    override fun invoke(provinceName: String, cityName: String, areaName: String,provinceCode: String, cityCode: String,areaCode: String) {
    }
}
