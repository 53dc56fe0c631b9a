// Stand-in for FlycoDialog: one row of an action sheet.
package com.flyco.dialog.entity

class DialogMenuItem(var operName: String, var resId: Int = 0)
