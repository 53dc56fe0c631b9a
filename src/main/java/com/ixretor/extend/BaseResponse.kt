package com.ixretor.extend

import java.io.Serializable

/**
 * The server's envelope {ret, msg, data}; ret "1" is success, otherwise msg says why.
 */
@Suppress("UNCHECKED_CAST")
class BaseResponse<T> : Serializable {
    var ret: String = ""
    var msg: String = ""
    var data: T = null as T
}
