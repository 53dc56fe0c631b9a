package com.zenvenor.model

// 分享
data class ShareModel(var months: String = "", var total: String = "", var state0: String = "",
                      var list: java.util.ArrayList<com.zenvenor.model.CommonData> =java.util.ArrayList()): java.io.Serializable
