/*
 * Shows an invite card. setUiBeforShow fills in the hint, name and code text and puts either a
 * loaded image or a locally generated QR code into the image view. The save button snapshots the
 * card container into an image file and reports the result in a toast. Both the close and save
 * buttons end by dismissing the dialog, and each takes at most one tap per second.
 */
package com.zenvenor.utils

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.zenvenor.base.BaseDialog
import com.zenvenor.base.loadImage
import com.zenvenor.common_ui.helper.BitmapHelper
import com.zenvenor.common_ui.helper.getBitmap
import com.zenvenor.hassan_food.R
import com.jakewharton.rxbinding3.view.clicks
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.tools.PictureFileUtils
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

class QRcodeDialog(
    private val qrContext: Context,
    private val hint: String,
    private val name: String,
    private val code: String,
    private val type: String,
    private val url: String,
    context: Context = qrContext
) :
    BaseDialog(context) {

    override fun onCreateView(): View? {
        widthScale(0f)
        val view = LayoutInflater.from(qrContext).inflate(R.layout.dialog_qrcode_hint, null)
        val layout = view.findViewById<FrameLayout>(R.id.dialog_container)

        view.findViewById<View>(R.id.dialog_close).clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe { dismiss() }
        view.findViewById<View>(R.id.dialog_save).clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe {
                // The container is drawn to a bitmap and written to a new camera image file on the
                // scheduler chain. The returned string is shown as a long toast, and onFinally
                // dismisses the dialog whether saving succeeded or threw, including when
                // createCameraFile returns null and the !! fails.
                Flowable.just(layout)
                    .map {
                        BitmapHelper.saveBitmap(
                            qrContext,
                            it.getBitmap(),
                            PictureFileUtils.createCameraFile(qrContext, PictureConfig.TYPE_IMAGE, "", "", "")!!
                        )
                    }
                    .compose(applyFlowableSchedulers())
                    .subscribeByFinally(onSuccess = { t ->
                        Toast.makeText(qrContext, t, Toast.LENGTH_LONG).show()
                    }, onFinally = { dismiss() })
            }
        return view
    }

    override fun setUiBeforShow() {
        val view = getCreateView()
        val imgQrcode = view.findViewById<ImageView>(R.id.dialog_img)
        val dialogHint = view.findViewById<TextView>(R.id.dialog_hint)
        dialogHint.text = hint
        val dialogName = view.findViewById<TextView>(R.id.dialog_name)
        dialogName.text = name
        val dialogCode = view.findViewById<TextView>(R.id.dialog_code)
        // The code is shown after a fixed label prefix.
        dialogCode.text = "邀请码：${code}"
        // Only the exact type "url" loads url as an image. Any other type, including empty,
        // encodes url into a black QR bitmap 150 dp wide on the scheduler chain and sets it once
        // it is ready.
        if (type == "url") {
            imgQrcode.loadImage(url)
        } else {
            Flowable.just(url)
                .map { QRCodeEncoder.syncEncodeQRCode(it, dp2px(150f), Color.BLACK) }
                .compose(applyFlowableSchedulers())
                .subscribe {
                    imgQrcode.setImageBitmap(it)
                }
        }
    }
}
