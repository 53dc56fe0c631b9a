/*
 * Shows a full-screen start image, then on first launch a policy dialog and a four-page image
 * guide, before opening MainActivity. The handler needs two messages before it calls startGuide:
 * one from a 2000 ms delay posted on the window and one from the runtime permission grant. The
 * stored guideFlag drives the flow. An empty flag shows the policy dialog, "policy" loads the
 * guide images, and any other value sends startGuide straight to quitGuide. The skip text or a tap
 * on the last page stores "normal", opens MainActivity and pops this screen from ActivityStack.
 */
package com.zenvenor.hassan_food

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.helper.ActivityStack
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.PreferencesHelper
import com.zenvenor.utils.registerOnPageChanged
import com.zenvenor.utils.DialogHelper
import com.zenvenor.view.ImageGuideAdapter
import com.github.zackratos.ultimatebar.UltimateBar
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseViewHolder

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class GuideActivity : AppCompatActivity() {
    /**
     * Only the first message sets this, and nothing resets it, so every message after the first
     * calls startGuide.
     */
    private var isReady = false
    private lateinit var ivImg : ImageView
    private lateinit var mViewPager: BannerViewPager<Int, BaseViewHolder<Int>>
    private lateinit var tvSkip : TextView
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * startGuide runs on the main thread.
     */
    private var handler : Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // the guide starts only after both the delay and the permission request have finished
            if(isReady){
                startGuide()
            }
            else{
                isReady = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UltimateBar.with(this)
            .statusDark(false)
            .statusDrawable(ColorDrawable(Color.TRANSPARENT))
            .applyNavigation(false)
            .create()
            .immersionBar()
        // FrameLayout children stack in order: the start image at the bottom, the pager over it,
        // and the skip text on top in the upper end corner.
        frameLayout {
            ivImg = imageView {
                imageResource = R.mipmap.guide_start
                scaleType = ImageView.ScaleType.FIT_XY
            }.lparams(matchParent, matchParent)
            mViewPager = ankoView({ BannerViewPager<Int, BaseViewHolder<Int>>(it) }, 0) {
                setAutoPlay(false)
                setAdapter(ImageGuideAdapter())
                setIndicatorStyle(4)//设置指示器样式
                setIndicatorSlideMode(4)//设置指示器变换样式动画
                setIndicatorSliderGap(dp2px(6f))//设置指示器间距
                setIndicatorHeight(dp2px(6f))//设置指示器高度
                setIndicatorMargin(0, 0, 0, dp2px(20f))//设置指示器的外边距
                setIndicatorSliderWidth(dp2px(6f), dp2px(12f))//设置指示器width
                setIndicatorSliderColor(this@GuideActivity.getColorEx(R.color.white), this@GuideActivity.getColorEx(R.color.colorAccent))
                registerOnPageChanged {
                    onPageSelected{
                        // Index 3 is the last of the four images loaded in startGuide, so the skip
                        // text shows only on that page and is GONE on the others.
                        tvSkip.visibility = if(it == 3) View.VISIBLE else View.GONE
                    }
                }
                // Only a tap on the last page leaves the guide; taps on pages 0 to 2 do nothing.
                setOnPageClickListener {
                    if(it == 3){
                        quitGuide()
                    }
                }
                create()
            }.lparams(matchParent, matchParent)
            tvSkip = textView("跳过", R.style.Font15_white) {
                gravity = Gravity.CENTER
                backgroundResource = R.drawable.rec_bg_ova_66000000
                horizontalPadding = dip(25)
                verticalPadding = dip(6)
                // Starts INVISIBLE and stays hidden until a page selection sets its visibility.
                visibility = View.INVISIBLE
                setOnClickListener { quitGuide() }
            }.lparams(wrapContent, wrapContent) {
                gravity = Gravity.END
                topMargin = dip(35)
                rightMargin = dip(20)
            }
        }
        // Registered so that popActivities for this class can close it from the dialog refusal,
        // the permission denial and quitGuide.
        ActivityStack.screenManager.pushActivity(this)
        // One of the two handler messages; the permission grant in requestPermission sends the
        // other.
        window.decorView.postDelayed({
            handler.sendEmptyMessage(0)
        }, 2000)

        // An empty flag means no policy has been accepted yet. Refusing the dialog closes the
        // screen, while accepting stores "policy" before permissions are requested.
        val guideFlag = PreferencesHelper.get(this, "guideFlag", "")
        if(guideFlag.isEmpty()) {
            DialogHelper.showFirstDialog(this, {
                ActivityStack.screenManager.popActivities(this::class.java)
            }, {
                PreferencesHelper.put(this, "guideFlag", "policy")
                requestPermission()
            })
        }else{
            // The flag is already set, so the dialog is skipped and only the permissions are
            // requested.
            requestPermission()
        }
    }

    /*接收到权限后跳转*/
    private fun requestPermission(){
        AndPermission.with(this)
            .runtime()
            .permission(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE,
                Permission.CAMERA, Permission.READ_PHONE_STATE)
            .onGranted {
                // This message pairs with the delayed one, and the later of the two starts the
                // guide.
                handler.sendEmptyMessage(0)
            }
            .onDenied {
                Toast.makeText(this, "请求权限被拒绝！", Toast.LENGTH_SHORT).show()
                // onBackPressed is empty here, so the screen is closed the way the policy dialog's refusal closes it
                ActivityStack.screenManager.popActivities(this::class.java)
            }
            .start()
    }

    private fun startGuide() {

        // Read again here because the dialog's accept callback may have written "policy" after
        // onCreate read the flag.
        val guideFlag = PreferencesHelper.get(this, "guideFlag", "")
        /** 设置指南图片 */
        if(guideFlag == "policy")
            mViewPager.refreshData(listOf(R.mipmap.guide_img01, R.mipmap.guide_img02, R.mipmap.guide_img03, R.mipmap.guide_img04))
        else{
            // Any other stored value, such as "normal" written by quitGuide, skips the images and
            // goes straight to MainActivity.
            quitGuide()
        }
    }

    private fun quitGuide() {
        // Written before leaving so that later launches store a value other than "policy", and
        // startGuide then skips the images.
        PreferencesHelper.put(this, "guideFlag", "normal")
        this.startActivity<MainActivity>()
        ActivityStack.screenManager.popActivities(this::class.java)
    }

    /**
     * Left empty so the back key cannot leave this screen; only the dialog refusal, the permission
     * denial or quitGuide close it.
     */
    override fun onBackPressed() {}
}
