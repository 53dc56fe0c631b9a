// Stand-in for MNDialog: the progress dialog's settings.
package com.maning.mndialoglibrary.config

class MDialogConfig private constructor(val cancelable: Boolean, val canceledOnTouchOutside: Boolean) {
    class Builder {
        private var cancelable = false
        private var canceledOnTouchOutside = false
        fun isCancelable(value: Boolean) = apply { cancelable = value }
        fun isCanceledOnTouchOutside(value: Boolean) = apply { canceledOnTouchOutside = value }
        fun build() = MDialogConfig(cancelable, canceledOnTouchOutside)
    }
}
