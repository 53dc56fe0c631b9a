/*
 * Wraps one page of goods together with paging counters; both lists reuse GoodsData and start
 * empty rather than null.
 */
package com.zenvenor.model

import java.io.Serializable
import java.util.ArrayList

data class GoodsModel(
        var page: Int = 0,
        var pageTotal: Int = 0,
        var results: ArrayList<GoodsData> = ArrayList<GoodsData>(), //商品信息
        var goodsType: ArrayList<GoodsData> = ArrayList<GoodsData>()  // 商品分类
): Serializable {}
