/*
 * Shows a web page or an HTML snippet full screen, with the source picked from the "title" intent
 * extra. onCreate builds and configures the WebView, then loads a fixed URL, renders the "header",
 * "time" and "content" extras as local HTML, or calls getData. getData fetches content through
 * SettingViewModel and wraps it in a styled page. The WebViewClient keeps http and https
 * navigation inside the view, sends some links to other apps, and shows a loading indicator while
 * a page loads. The lifecycle overrides forward pause, resume and destroy to the same WebView, and
 * back presses step through its history first.
 */
package com.zenvenor.hassan_food

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenvenor.base.BaseActivity
import com.zenvenor.common_ui.base.makeCall
import com.zenvenor.model.BaseUrl
import com.zenvenor.utils.getExtra
import com.zenvenor.viewmodel.SettingViewModel
import org.jetbrains.anko.browse
import org.jetbrains.anko.webView
import org.json.JSONObject
import org.koin.androidx.viewmodel.ext.android.getViewModel

class WebActivity:BaseActivity() {

    private lateinit var mWeb:WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Anko builder creates the WebView and sets it as the activity's content. mWeb must be
        // assigned here because every later method uses it.
        mWeb= webView {
            overScrollMode=View.OVER_SCROLL_NEVER
            settings.javaScriptEnabled=true
            //设置可以支持缩放
            settings.setSupportZoom(true)
            settings.loadWithOverviewMode=true
            //自适应屏幕
            settings.layoutAlgorithm= WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            isHorizontalScrollBarEnabled=false
            settings.builtInZoomControls=false
            settings.displayZoomControls=false
            settings.setAppCacheEnabled(true)
            settings.domStorageEnabled=true
            webChromeClient=WebChromeClient()
            webViewClient=object : WebViewClient(){
                // Returning true tells the WebView not to load the URL itself. Any URL containing
                // "tel:" is dialed with every "tel:" removed, so "tel:12345" becomes "12345", and
                // the result of makeCall is returned.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return if(url.contains("tel:")){
                        makeCall(url.replace("tel:",""))
                    } else if (url.startsWith("https://") || url.startsWith("http://")) { //http和https协议开头的执行正常的流程
                        // Links ending in ".apk" go to an external browser through Anko's browse,
                        // and its Boolean result is returned. Other web links are reloaded in this
                        // same view.
                        if(url.endsWith(".apk")){
                            browse(url)
                        }else {
                            view.loadUrl(url)
                            true
                        }
                    }
                    else if (url.startsWith("weixin://wap/pay?")) {
                        browse(url)
                        true
                    } else {
                        true
                    }
                }
                // Together with onPageFinished, this pairs showLoading with dismissLoading for
                // each page load.
                override fun onPageStarted(view: WebView?, s: String?, bitmap: Bitmap?) {
                    super.onPageStarted(view, s, bitmap)
                    showLoading()
                }
                override fun onPageFinished(view: WebView?, s: String?) {
                    super.onPageFinished(view, s)
                    dismissLoading()
                }
                // When a handler is given, a certificate error cancels the load instead of letting
                // it proceed.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, e: SslError?) {
                    if(handler!=null) {
                        handler.cancel()
                    }else{
                        super.onReceivedSslError(view, handler, e)
                    }
                }
            }
        }
        initTitle(getExtra(intent, "title"))
        // The title picks the source: a fixed chat URL, the detail page built from intent extras,
        // or a server request for any other title.
        when(getExtra(intent, "title")){
            "在线客服"-> mWeb.loadUrl("https://cschat-ccs.aliyun.com/index.htm?tntInstId=YOUR_TNT_INST_ID&scene=YOUR_SCENE_ID")
            "详情"-> mWeb.loadDataWithBaseURL("", "<!doctype html><html>\n" +
                    "<meta charset=\"utf-8\"><style type=\"text/css\">body{ padding:0; margin:0; }\n" +
                    ".view_h1{ width:90%; margin:0 auto; font-size:1.1em; color:#333; padding:0.8em 0; line-height:1.8em; }\n" +
                    ".view_time{ width:90%; margin:0 auto; font-size:0.8em; color:#999; }\n" +
                    ".con{ width:90%; margin:0 auto; color:#666; padding:0.8em 0; font-size:0.95em; line-height:1.8em; }\n" +
                    ".con h1,h2,h3,h4,h5,h6{ font-size:1em; }\n img{ width:100%; height:auto; }\n*{ max-width:100% !important; }\n" +
                    "</style>\n" +
                    "<body style=\"padding:0; margin:0; \"><div class=\"view_h1\">"+getExtra(intent, "header")+"</div>" +
                    "<div class=\"view_time\" style=\"border-bottom:0.5px solid #e8e8e8; padding-bottom:15px;\">"+getExtra(intent, "time")+"</div>" +
                    "<div class=\"con\">"+getExtra(intent, "content")+"</div>" +
                    "</body></html>","text/html", "utf-8", "")
            else->getData()
        }

    }

    override fun getData(index: Int, isLoading: Boolean) {
        // The request "type" follows the title, and a title not listed here sends an empty string.
        viewModel.request(BaseUrl.other, arrayOf("type" to when(getExtra(intent, "title")){
            "隐私政策"->{
                "policy"
            }
            "用户协议"->{
                "agreement"
            }
            "提现说明"->{
                "wallet"
            }
            else->""
        })) {
            val json=JSONObject(it)
            val html=StringBuilder()
                .append("<!doctype html><html>\n" +
                        "<meta charset=\"utf-8\"><style type=\"text/css\">body{ padding:0; margin:0; }\n" +
                        ".con{ width:95%; margin:0 auto; color:#666; padding:0.5em 0; font-size:0.95em; line-height:1.8em; }\n" +
                        ".con h1,h2,h3,h4,h5,h6{ font-size:1em; }\n img{ width:100%; height:auto; }\n*{ max-width:100% !important; }\n" +
                        "</style>\n" +
                        "<body style=\"padding:0; margin:0; \"><div class=\"con\">")
                .append(if (json.isNull("content")) "" else json.optString("content", ""))
                .append("</div>")
                .append("</body>")
                .append("</html>")
                .toString()
            mWeb.loadDataWithBaseURL("", html, "text/html", "utf-8", "")
        }
    }

    override fun onResume() {
        super.onResume()
        mWeb.onResume()
    }

    override fun onPause() {
        super.onPause()
        mWeb.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mWeb.destroy()
    }

    /**
     * Back first steps through the WebView history and closes the activity only when there is no
     * history left.
     */
    override fun onBackPressed() {
        if (mWeb.canGoBack())
            mWeb.goBack()
        else
            super.onBackPressed()
    }

    /**
     * The ViewModel is resolved through Koin on each access, and the ViewModel provider keeps one
     * instance for this activity.
     */
    override val viewModel: SettingViewModel get() = getViewModel<SettingViewModel>()
}
