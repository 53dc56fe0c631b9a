/*
 * Bottom sheet that shows one product and lets the user pick a quantity. onCreateView inflates the
 * layout, fills the image, package badge, prices and spec from the constructor values, and wires
 * throttled click streams. The quantity lives only in the dialog_num TextView: the minus and plus
 * buttons rewrite it and the confirm button reads it. On confirm, the dialog checks the
 * minimum-quantity rule, dismisses itself and, 300 ms later, hands the quantity text to onResult.
 */
package com.zenvenor.utils

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenvenor.base.BottomDialog
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.base.setHtmlSmall
import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.common_ui.helper.isLogin
import com.zenvenor.common_ui.helper.textString
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.hassan_food.R
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Completable
import java.util.concurrent.TimeUnit

/**
 * context defaults to showContext and only goes to BottomDialog; inflation and toasts always use
 * showContext.
 */
class CarDialog internal constructor(private val showContext: Context,
                                     private val url: String,
                                     private val type: String,
                                     private val price: String,
                                     private val orginPrice: String,
                                     private val unit: String,
                                     private val hint: String,
                                     private val way: String,
                                     private val onResult: (String) -> Unit, context: Context = showContext) : BottomDialog(context) {

    override fun onCreateView(): View? {
        val view = LayoutInflater.from(showContext).inflate(R.layout.dialog_join_car, null)
        view.findViewById<View>(R.id.dialog_close).run {
            // throttleFirst drops any further clicks within one second of the first, so a double
            // tap dismisses only once.
            clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
                dismiss()
            }
        }
        view.findViewById<ImageView>(R.id.dialog_img).apply {
            loadRoundedImage(url)
        }
        view.findViewById<ImageView>(R.id.dialog_set).apply {
            // The set badge shows only when type is exactly "package"; the order check below uses
            // the same test.
            visibility = if (type == "package") View.VISIBLE else View.GONE
        }
        //价格，未登录时显示原价
        view.findViewById<TextView>(R.id.dialog_price).apply {
            text =  "¥ ${(
                    if (isLogin(showContext)) price.formatDecimalWhenHave()
                    else orginPrice.formatDecimalWhenHave()
                    )}".setHtmlSmall("¥")
        }
        view.findViewById<TextView>(R.id.dialog_orgin).apply {
            // ORing in the strike-through flag keeps the paint's existing flags.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            text =  "¥ ${orginPrice.formatDecimalWhenHave()}"
            // The struck-out original price shows only when logged in; when logged out,
            // dialog_price already shows the original price, so one price appears.
            visibility = if (isLogin(showContext)) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.dialog_type).apply {
            text = "规格：$unit"
        }
        val textView = view.findViewById<TextView>(R.id.dialog_num)
        view.findViewById<View>(R.id.dialog_plus).run {
            clicks().throttleFirst(300,TimeUnit.MILLISECONDS).subscribe {
                // The quantity cannot go below 1: at "1" a toast replaces the decrement, so "2"
                // becomes "1" and then stays there.
                if (textView.textString() == "1"){
                    Toast.makeText(showContext, "最少购买一件商品！", Toast.LENGTH_SHORT).show()
                }else{
                    textView.text = (textView.textString().toNotInt() - 1).toString()
                }
            }
        }
        view.findViewById<View>(R.id.dialog_add).run {
            clicks().throttleFirst(300,TimeUnit.MILLISECONDS).subscribe {
                // There is no upper bound; each accepted click adds exactly one.
                textView.text = (textView.textString().toNotInt() + 1).toString()
            }
        }
        view.findViewById<Button>(R.id.bt_join).run {
            text = this@CarDialog.hint
            clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
                // Ordering ("下单") a non-package product needs at least 6; for example, quantity 5
                // shows the toast and 6 proceeds, while a package or any other way skips the
                // check.
                if (way == "下单" && type != "package" && textView.textString().toNotInt() < 6){
                    Toast.makeText(showContext, "非套餐类商品至少购买满6件才可下单！", Toast.LENGTH_SHORT).show()
                }else{
                    dismiss()
                    // The callback runs 300 ms after dismiss, not immediately.
                    Completable.timer(300, TimeUnit.MILLISECONDS)
                            .compose(applyCompletableSchedulers())
                            .subscribe {
                                // onResult receives the quantity as text, for example "6", not as
                                // a number.
                                onResult.invoke(textView.textString())
                            }
                }
            }
        }
        return view
    }


}
