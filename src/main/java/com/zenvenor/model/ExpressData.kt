/*
 * Serializable record of one courier tracking step, in which every field defaults to an empty
 * string.
 */
package com.zenvenor.model

import java.io.Serializable

data class ExpressData(
    val courier: String="",
    val courierTel:String="",
    val opeName:String="",
    val opeRemark:String="",
    val opeTime:String="",
    val opeTitle:String="",
    val waybillCode:String=""):Serializable
