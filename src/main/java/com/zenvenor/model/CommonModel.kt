/*
 * Serializable paged response holder: page counters plus two CommonData lists, list and results,
 * both empty by default.
 */
package com.zenvenor.model

import java.io.Serializable

data class CommonModel(var page:Int=0,
                       var pageSize:Int=0,
                       var pageTotal:Int=0,
                       var list:ArrayList<CommonData> = ArrayList(),
                       var results:ArrayList<CommonData> = ArrayList()):Serializable
