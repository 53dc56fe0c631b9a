package com.zenvenor.model

// 订单
data class OrderModel(var page:Int = 0, var pageSize:Int = 0, var pageTotal:Int = 0, var shopname:String = "",
                      var order:com.zenvenor.model.OrderData = com.zenvenor.model.OrderData(),
                      var goodlist:java.util.ArrayList<com.zenvenor.model.CommonData> = java.util.ArrayList(),
                      var results:java.util.ArrayList<com.zenvenor.model.OrderData> = java.util.ArrayList(),
                      var shopCount:com.zenvenor.model.OrderData = com.zenvenor.model.OrderData(),
                      var list:java.util.ArrayList<com.zenvenor.model.OrderData> = java.util.ArrayList()): java.io.Serializable
