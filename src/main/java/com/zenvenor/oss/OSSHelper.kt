/*
 * Uploads local image files to an Alibaba Cloud OSS bucket through one shared OSSClient that must
 * be built first. initOSS builds the client with a credential provider pointed at a token server,
 * while initOSSHand fetches the STS fields itself over OkGo and builds the client from them. Both
 * store the client in mClient, which uploadImages and uploadImage read and refuse to run without.
 * Each upload builds a date-based object key, blocks on putObject inside an Rx map step, reports
 * progress and failures through the caller's lambdas, and returns the public URL in the result's
 * response headers.
 */
package com.zenvenor.oss

import android.annotation.SuppressLint
import android.content.Context
import com.zenvenor.common_ui.helper.TimeHelper
import com.zenvenor.utils.applyObservableSchedulers
import com.zenvenor.utils.applySchedulers
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.ixretor.okrx.adapter.SingleBody
import com.lzy.okgo.OkGo
import com.lzy.okgo.convert.StringConvert
import com.lzy.okgo.utils.OkLogger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Reached only through manager, so every caller shares one client.
 */
class OSSHelper private constructor() {

    companion object {
        /**
         * Created on the first read of manager and returned on every later read.
         */
        private var instance: OSSHelper? = null

        @JvmStatic
        val manager: OSSHelper
            get() {
                if (instance == null) {
                    instance = OSSHelper()
                }
                return instance!!
            }
    }

    /**
     * Written by the init methods from an Rx worker thread and read by the upload methods on the
     * caller's thread, so it is volatile. Uploads throw while it is still null.
     */
    @Volatile
    internal var mClient: OSSClient? = null

    /**
     * Endpoint and token server default to JVM system properties, with fixed fallbacks when those
     * are unset.
     */
    @SuppressLint("CheckResult")
    fun initOSS(context: Context,
                endpoint: String = System.getProperty("hassan.ossEndpoint", "https://oss-cn-zhangjiakou.aliyuncs.com"),
                server: String = System.getProperty("hassan.ossSts", "https://api.example/rest/user/getToken.cs"),
                connect: Int = 15000,
                socket: Int = 15000,
                max: Int = 5,
                error: Int = 2) {
        OSSLog.enableLog()
        // The client is built about 100 ms later on an io thread, so mClient is still null when
        // this returns; an upload called straight after will throw.
        Completable.timer(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe {
                    // The provider is given only the server URL and gets the STS credentials from
                    // it itself.
                    val credentialProvider = OSSAuthCredentialsProvider(server)
                    // Timeouts are in milliseconds; max caps parallel requests and error caps
                    // retries of a failed request.
                    val conf = ClientConfiguration().apply {
                        connectionTimeout = connect
                        socketTimeout = socket
                        maxConcurrentRequest = max
                        maxErrorRetry = error
                    }
                    mClient = OSSClient(context, endpoint, credentialProvider, conf)
                }
    }

    /**
     * onFinish gets true once a client exists, and false if the request or the JSON parsing fails.
     */
    @SuppressLint("CheckResult")
    fun initOSSHand(context: Context,
                    endpoint: String = "https://oss-cn-zhangjiakou.aliyuncs.com",
                    server: String = "https://api.example/rest/user/getToken.cs",
                    connect: Int = 15000,
                    socket: Int = 15000,
                    max: Int = 5,
                    error: Int = 2,
                    onFinish: (Boolean) -> Unit = {}) {

        // 发送请求，创建token认证client相关对象
        OkGo.post<String>(server)
                .converter(StringConvert())
                .adapt(SingleBody<String>())
                .observeOn(Schedulers.io())
                .map {
                    // A body that is not a JSON object makes this throw, which ends in
                    // onFinish(false).
                    val jsonObject = JSONObject(it)
                    // All three keys must be present. If any is missing, mClient is left as it
                    // was.
                    if (jsonObject.has("AccessKeyId")
                            && jsonObject.has("AccessKeySecret")
                            && jsonObject.has("SecurityToken")) {

                        OSSLog.enableLog()
                        //若存在，则直接创建配置获取Client对象
                        val credential: OSSCredentialProvider = OSSStsTokenCredentialProvider(
                                jsonObject.optString("AccessKeyId"),
                                jsonObject.optString("AccessKeySecret"),
                                jsonObject.optString("SecurityToken"))
                        val conf = ClientConfiguration().apply {
                            connectionTimeout = connect
                            socketTimeout = socket
                            maxConcurrentRequest = max
                            maxErrorRetry = error
                        }
                        mClient = OSSClient(context, endpoint, credential, conf)
                    }
                    // This reports whether any client exists, not whether this response built one.
                    // With a client from an earlier init, a reply missing the keys still yields
                    // true.
                    return@map mClient != null
                }
                .compose(applySchedulers())
                .subscribeBy(onSuccess = onFinish, onError = { onFinish(false) })
    }

    /*
     * 上传多张图片
     */
    @SuppressLint("CheckResult")
    fun uploadImages(pathList: MutableList<String> = arrayListOf(),
                     onBefore: () -> Unit = {},
                     onAfter: () -> Unit = {},
                     onProgress: (index: Int, request: PutObjectRequest, currentSize: Long, totalSize: Long) -> Unit = { _, _, _, _ -> },
                     onSuccess: (index: Int, result: PutObjectResult?) -> Unit = { _, _ -> },
                     onError: (index: Int, exception: Exception) -> Unit = { _, _ -> }) {
        // Both checks throw at once on the calling thread, before anything is subscribed, so
        // onBefore and onAfter do not run.
        if (mClient == null) throw IllegalArgumentException("OSSClient is not initialized, please call the init method first!")
        if (pathList.isEmpty()) throw IllegalArgumentException("pathList cannot be empty!")
        //使用Rxjava便利集合，观察成功以及失败
        pathList.toObservable()
                .concatMap {
                    // Each path is passed on unchanged and in order. The map below therefore
                    // uploads one file at a time.
                    Observable.just(it)
                }
                .map {
                    // The key is "uploads/" plus the current date in the yyyy-MM/dd/ pattern plus
                    // a file name built from the current time in milliseconds.
                    val nowTime = TimeHelper.getInstance().getNowTime("yyyy-MM/dd/")
                    val fileName = "picture_${System.currentTimeMillis()}.jpg"
                    val request = PutObjectRequest("sample-bucket", "uploads/$nowTime$fileName", it)
                    // The index reported is the path's position in pathList.
                    request.progressCallback = OSSProgressCallback<PutObjectRequest> { mRequest, currentSize, totalSize ->
                        onProgress(pathList.indexOf(it), mRequest, currentSize, totalSize)
                    }
                    try {
                        // putObject blocks until the upload finishes or fails, on whichever thread
                        // runs this map step.
                        val result = mClient!!.putObject(request)
                        // The returned ETag is replaced by the image's index so that the
                        // subscriber below can tell which image finished.
                        result.eTag = pathList.indexOf(it).toString()//使用eTag值传递当前上传图片的索引
                        // The public URL is built from the same date folder and file name used in
                        // the object key.
                        result.responseHeader["url"] = "https://sample-bucket.oss.example/uploads/$nowTime$fileName"
                        return@map result
                    } catch (e: ClientException) {
                        OkLogger.e(e.message)
                        onError(pathList.indexOf(it), e)
                    } catch (e: ServiceException) {
                        OkLogger.e("ErrorCode:${e.errorCode}")
                        OkLogger.e("RequestId:${e.requestId}")
                        OkLogger.e("HostId:${e.hostId}")
                        OkLogger.e("RawMessage:${e.rawMessage}")
                        onError(pathList.indexOf(it), e)
                    }
                    // A failed image was reported above; an empty result (no eTag) lets the batch go on.
                    return@map PutObjectResult()
                }
                .compose(applyObservableSchedulers())
                .doOnSubscribe { onBefore() }
                .doFinally { onAfter() }
                .subscribe({ result ->
                    result.eTag?.also {
                        // Only real uploads carry an eTag. The empty result for a failed image has
                        // none, so it is skipped here.
                        onSuccess(it.toInt(), result)
                    }
                }, { e ->
                    OkLogger.e(e.message)
                    // Errors not caught inside map end the batch and are reported with index -1.
                    onError(-1, e as Exception)
                }, {
                    // Completion is signalled as an index one past the last image, with a null
                    // result. For three paths, onSuccess gets 0, 1 and 2, then 3 with null.
                    onSuccess(pathList.size, null)
                })
    }

    /*
     * 上传单张图片
     */
    @SuppressLint("CheckResult")
    fun uploadImage(path: String = "",
                    onBefore: () -> Unit = {},
                    onAfter: () -> Unit = {},
                    onProgress: (request: PutObjectRequest, currentSize: Long, totalSize: Long) -> Unit = { _, _, _ -> },
                    onSuccess: (result: PutObjectResult) -> Unit = {},
                    onError: (exception: Exception) -> Unit = {}) {
        // As in uploadImages, these checks throw synchronously before onBefore runs.
        if (mClient == null) throw IllegalArgumentException("OSSClient is not initialized, please call the init method first!")
        if (path.isEmpty()) throw IllegalArgumentException("path cannot be empty!")
        Single.just(path)
                .map {
                    // Same key layout as uploadImages: a date folder plus a millisecond-based file
                    // name.
                    val nowTime = TimeHelper.getInstance().getNowTime("yyyy-MM/dd/")
                    val fileName = "picture_${System.currentTimeMillis()}.jpg"

                    val request = PutObjectRequest("sample-bucket", "uploads/$nowTime$fileName", it)
                    request.progressCallback = OSSProgressCallback<PutObjectRequest> { mRequest, currentSize, totalSize ->
                        onProgress(mRequest, currentSize, totalSize)
                    }
                    try {
                        // This blocks the thread that runs the map step until the single upload
                        // ends.
                        val result = mClient!!.putObject(request)
                        // The URL header is what the subscriber checks to tell success from the
                        // empty result returned on failure.
                        result.responseHeader["url"] = "https://sample-bucket.oss.example/uploads/$nowTime$fileName"
                        return@map result
                    } catch (e: ClientException) {
                        OkLogger.e(e.message)
                        onError(e)
                    } catch (e: ServiceException) {
                        OkLogger.e("ErrorCode:${e.errorCode}")
                        OkLogger.e("RequestId:${e.requestId}")
                        OkLogger.e("HostId:${e.hostId}")
                        OkLogger.e("RawMessage:${e.rawMessage}")
                        onError(e)
                    }
                    // The failure was reported above; an empty result (no url) is not passed to onSuccess.
                    return@map PutObjectResult()
                }
                .compose(applySchedulers())
                .doOnSubscribe { onBefore() }
                .doFinally { onAfter() }
                .subscribe({ result ->
                    result.takeIf { it.responseHeader?.get("url") != null }?.also {
                        // Only a result carrying the url header counts as a success. Otherwise a
                        // generic failure is logged, after onError has already been called in map.
                        onSuccess(result)
                    } ?: OkLogger.e("Oss failed to upload pictures!")
                }, { e ->
                    OkLogger.e(e.message)
                    // Reached for errors thrown outside the two caught exception types, for
                    // example from the time helper or from building the request.
                    onError(e as Exception)
                })
    }
}
