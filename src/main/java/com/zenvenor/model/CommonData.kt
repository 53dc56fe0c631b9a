package com.zenvenor.model

import java.io.Serializable

/**
 * 实体类
 */
data class CommonData(var title: String = "",
                      var content: String = "",
                      var create_date: String = "",
                      var img: String = "",
                      var typeid: String = "",
                      var id:String="",
                      var receiver:String="",
                      var phone:String="",
                      var pro:String="",
                      var city:String="",
                      var area:String="",
                      var address:String="",
                      var type:String="",
                      var headimg:String="",
                      var nick:String="",
                      var goodimg:String="",
                      var goodname:String="",
                      var goodsname:String="",
                      var goodsid:String="",
                      var num:String="",
                      var price:String="",
                      var orgprice:String="",
                      var specstype:String="",
                      var specs:String="",
                      var burden:String="",
                      var netcount:String="",
                      var expirationdate:String="",
                      var store:String="",
                      var producedate:String="",
                      var savemethod:String="",
                      var eatmethod:String="",
                      var producepermit:String="",
                      var execute:String="",
                      var retailer:String="",
                      var producer:String="",
                      var amount:String="",
                      var balance:String="",
                      var remark:String="",
                      var isChecked:Boolean=false
                      ):Serializable{

}
