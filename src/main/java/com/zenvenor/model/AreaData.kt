/*
 * Serializable tree of areas, each with a name, a code and child areas in charp.
 */
package com.zenvenor.model

import java.io.Serializable

data class AreaData(val charp: List<AreaData> = ArrayList(),
                    val name:String="",
                    val code:String=""):Serializable
