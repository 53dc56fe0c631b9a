/*
 * Shows the signed-in user's profile (nickname, shop name, avatar and shop QR code), reading every
 * value from preferences, and lets the user change them. All view setup happens in the initTitle
 * override, which onCreate reaches after the layout is set. The name and shop rows open
 * InfoModifyActivity, and onStart rereads those two values so a change stored while away shows on
 * return. The avatar row opens a single-image picker, uploads the cropped file through OSSHelper,
 * sends the returned URL to SettingViewModel.editInfo and, once that succeeds, stores and
 * redisplays it.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.zenvenor.base.BaseActivity
import com.zenvenor.base.loadCircleImage
import com.zenvenor.base.loadImage
import com.zenvenor.common_ui.helper.PreferencesHelper.get
import com.zenvenor.common_ui.helper.PreferencesHelper.put
import com.zenvenor.hassan_food.R
import com.zenvenor.oss.OSSHelper
import com.zenvenor.oss.scaleImage
import com.zenvenor.utils.DialogHelper
import com.zenvenor.utils.GlideEngine
import com.zenvenor.utils.bindLifeCycle
import com.zenvenor.utils.callback
import com.zenvenor.utils.subscribeByNoError
import com.zenvenor.viewmodel.SettingViewModel
import com.allen.library.SuperTextView
import com.jakewharton.rxbinding3.view.clicks
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.animators.AnimationType
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.style.PictureWindowAnimationStyle
import com.sunfusheng.GlideImageView
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel

class InfoActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        // Must follow setContentView, because the overridden initTitle looks up views that only
        // exist once the layout is inflated.
        initTitle("个人信息修改")
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including the return from InfoModifyActivity, so the row reflects
        // the latest stored value; a missing key shows as an empty string.
        findViewById<SuperTextView>(R.id.info_name).setRightString(get(this, "nickName", ""))
        findViewById<SuperTextView>(R.id.info_shop).setRightString(get(this, "shopName", ""))
    }

    override fun initTitle(title: String, name: String, divider: Boolean) {
        super.initTitle(title, name, divider)
        // The stored avatar URL is passed through scaleImage before the circular load; with no
        // stored value the empty default is used.
        findViewById<GlideImageView>(R.id.info_img).loadCircleImage(
                get(this, "headImg", "").scaleImage())
        findViewById<ImageView>(R.id.info_code).loadImage(get(this, "shopCode", ""))
        // throttleFirst lets only the first click in each one-second window through, so a double
        // tap opens one screen, not two.
        findViewById<SuperTextView>(R.id.info_name).clicks()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The "type" extra is "1" for the name row and "2" for the shop row; both rows
                    // open the same target screen.
                    startActivity<InfoModifyActivity>("type" to "1")
                }
        findViewById<SuperTextView>(R.id.info_shop).clicks()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    startActivity<InfoModifyActivity>("type" to "2")
                }
        findViewById<ImageView>(R.id.info_code).clicks()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The code image, shop name and shop id are read from preferences at click
                    // time, so the dialog uses whatever was stored most recently.
                    DialogHelper.showQRcodeDialog(this,
                            "使用微信扫描进入店铺即可下单",
                            get(this, "shopCode", ""),
                            get(this, "shopName", ""),
                            get(this, "shopId", ""),
                            "url",
                            null)
                }
        findViewById<LinearLayout>(R.id.info_img_ll).clicks()
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    // One image only, with the camera offered, a 1:1 circular crop and compression
                    // enabled, so the result list holds at most one entry.
                    PictureSelector.create(this)
                            .openGallery(PictureMimeType.ofImage()) // 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                            .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                            .theme(R.style.Picture_Red_Style)// 主题样式设置
                            .isWeChatStyle(false)// 是否开启微信图片选择风格
                            .isUseCustomCamera(false)// 是否使用自定义相机样式
                            .setPictureWindowAnimationStyle(PictureWindowAnimationStyle())// 自定义相册启动退出动画
                            .setRecyclerAnimationMode(AnimationType.DEFAULT_ANIMATION)// 列表的动画效果
                            .isMaxSelectEnabledMask(false)// 选择数到了时，是否开启蒙层
                            .maxSelectNum(1)// 最大图片选择数量
                            .selectionMode(PictureConfig.SINGLE)
                            .isCamera(true) // 是否显示拍照按钮
                            .isEnableCrop(true) // 是否裁剪
                            .isCompress(true) // 是否压缩
                            .withAspectRatio(1, 1)
                            .hideBottomControls(true)
                            .isGif(false)
                            .circleDimmedLayer(true) // 是否显示圆形裁剪框
                            .showCropFrame(false)
                            .showCropGrid(false)
                            .isOpenClickSound(false) // 是否开启点击声音
                            .cutOutQuality(90) // 裁剪输出质量
                            .minimumCompressSize(100)
                            .callback {
                                onResult {
                                    // Uploads the compressed file of the single pick, with the
                                    // loading dialog shown before and dismissed after. On success,
                                    // the "url" response header (or an empty string) is sent as
                                    // headimg together with the stored userId. Only after the
                                    // server accepts it is the value saved under "headImg" and
                                    // reloaded into the avatar view, with the literal text "null"
                                    // turned into an empty string first. Upload failures show a
                                    // network toast instead.
                                    OSSHelper.manager.uploadImage(it[0].compressPath, onBefore = {
                                        showLoading("正在上传中...")
                                    }, onAfter = {
                                        dismissLoading()
                                    }, onSuccess = {
                                        var headImg = it.responseHeader["url"]?:""
                                        viewModel.editInfo("userid" to get(this@InfoActivity,"userId",""),
                                                "headimg" to headImg)
                                                .bindLifeCycle(lifecycleOwner)
                                                .subscribeByNoError(viewModel, onSuccess = {
                                                    Toast.makeText(this@InfoActivity,"图片上传成功！",Toast.LENGTH_SHORT).show()
                                                    if (headImg == "null") headImg = ""
                                                    put(this@InfoActivity,"headImg",headImg)
                                                    findViewById<GlideImageView>(R.id.info_img).loadCircleImage(
                                                            headImg.scaleImage())
                                                })
                                    }, onError = {
                                        Toast.makeText(this@InfoActivity,"网络异常，请稍候再试！",Toast.LENGTH_SHORT).show()
                                    })
                                }
                            }
                }
    }

    /**
     * Each access calls getViewModel, which returns the instance held by this activity's ViewModel
     * store rather than building a new one every time.
     */
    override val viewModel: SettingViewModel get() = getViewModel<SettingViewModel>()

}
