/*
 * Shows the about screen. onCreate sets the layout and then calls initTitle, whose override
 * underlines two text links. Each link opens WebActivity with a different "title" extra.
 */
package com.zenvenor.hassan_food.mine

import android.graphics.Paint
import android.os.Bundle
import com.zenvenor.base.BaseActivity
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.jakewharton.rxbinding3.view.clicks
import kotlinx.android.synthetic.main.activity_about.*
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initTitle("关于我们")
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)

        // Assigning flags replaces any paint flags already set, so underline is the only flag
        // left.
        about_deal.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // throttleFirst passes the first click and drops further clicks for 1000 ms, so a double
        // tap opens one page.
        about_deal.clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            startActivity<WebActivity>("title" to  "用户协议")
        }

        about_secret.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        about_secret.clicks().throttleFirst(1000,TimeUnit.MILLISECONDS).subscribe {
            startActivity<WebActivity>("title" to  "隐私政策")
        }
    }
}
