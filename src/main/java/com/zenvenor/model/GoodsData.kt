/*
 * Holds one goods entry as mutable strings plus a checked flag; since every property has a
 * default, a no-argument instance can be built.
 */
package com.zenvenor.model

import java.io.Serializable

data class GoodsData(
        var id: String = "",
        var typename: String = "",
        var goodname: String = "",
        var goodimg: String = "",
        var price: String = "",
        var orgprice: String = "",
        var specstype: String = "",
        var isChecked: Boolean = false
) : Serializable{}
