/*
 * Holds one order as a mutable record: every non-list field is a String that defaults to empty, so
 * a no-argument instance can be built and filled in field by field.
 */
package com.zenvenor.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Only the five date fields after createDate accept null. Java serialization of an instance also
 * writes both CommonData lists, and it throws NotSerializableException if any of their elements
 * isn't Serializable.
 */
data class OrderData(var id: String = "",
                     var userid: String = "",
                     var receiver: String = "",
                     var phone: String = "",
                     var address: String = "",
                     var orderno: String = "",
                     var total: String = "",
                     var paytotal: String = "",
                     var pricetotal: String = "",
                     var shopname: String = "",
                     var state: String = "",
                     var expressfee: String = "",
                     var express: String = "",
                     var expressno: String = "",
                     var createDate: String = "",
                     var paydate: String? = "",
                     var senddate: String? = "",
                     var finishdate: String? = "",
                     var applydate: String? = "",
                     var settlementdate: String? = "",
                     var unsetnum: String = "",
                     var setnum: String = "",
                     var unsettotal: String = "",
                     var settotal: String = "",
                     var list: ArrayList<CommonData> = ArrayList(),
                     var goodslist: ArrayList<CommonData> = ArrayList()) : Serializable
