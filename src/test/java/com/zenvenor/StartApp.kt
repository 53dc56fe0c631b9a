package com.zenvenor

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.superluo.textbannerlibrary.TextBannerView
import com.zenvenor.StartJobsTest.Companion.all
import com.zenvenor.StartJobsTest.Companion.touchUp
import com.zenvenor.hassan_food.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start under its host here, Robolectric (no test: `mvn -B test -Dtest=StartApp`). With the stand-in server
 * that AppTest starts, it launches the manifest's launcher, accepts the policy, allows the permissions the app asks for,
 * goes through the guide to MainActivity, waits for the home tab, opens the category tab and, as a guest, the cart tab,
 * which opens the login screen. Each screen it shows goes to target/screens/ as a PNG, with a line: the file and its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    private var shots = 0

    /** Draws [activity]'s window, and [dialog]'s dimmed over it, to target/screens/NN-[name].png; prints the file and the texts shown. */
    private fun screen(name: String, activity: Activity, dialog: Dialog? = null) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.let { w ->
            val at = Rect()
            Gravity.apply(w.attributes.gravity, w.decorView.width, w.decorView.height, Rect(0, 0, root.width, root.height), w.attributes.x, w.attributes.y, at)
            canvas.drawColor(0x80000000.toInt())
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            w.decorView.draw(canvas)
        }
        val file = File("target/screens/%02d-%s.png".format(++shots, name))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = listOfNotNull(root, dialog?.window?.decorView).flatMap { all(it) }.filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
        println("$file: " + texts.joinToString(" | ") { it.text.toString().replace('\n', ' ') })
    }

    private fun started(from: Activity): Activity {
        waitUntil("a screen started from ${from.javaClass.simpleName}") { shadowOf(from).peekNextStartedActivity() != null }
        return next(from)
    }

    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val guide = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        val policy = ShadowDialog.getLatestDialog()
        screen("policy", guide, policy)
        tap(policy.findViewById(R.id.dialog_sure))

        // the app asks for its permissions through AndPermission's screen; the person allows them all
        val ask = started(guide)
        val request = shadowOf(ask).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)    // the start image's two seconds

        val pager = all(guide.window.decorView).filterIsInstance<ViewPager2>().first()
        waitUntil("the guide pages", 15000) { pager.adapter?.itemCount == 4 }
        val pages = pager.getChildAt(0) as RecyclerView
        for (i in 0..3) {
            pager.setCurrentItem(i, false)
            waitUntil("guide page ${i + 1}") { pages.findViewHolderForAdapterPosition(i) != null }
            screen("guide${i + 1}", guide)
        }
        pages.findViewHolderForAdapterPosition(3)!!.itemView.performClick()

        val main = started(guide)
        val banner = all(main.findViewById(R.id.one_banner)).filterIsInstance<ViewPager2>().first()
        waitUntil("the home tab's banner, notices and goods", 15000) {
            banner.adapter?.itemCount ?: 0 > 0 &&
                main.findViewById<RecyclerView>(R.id.one_list).adapter?.itemCount ?: 0 > 0 &&
                main.findViewById<TextBannerView>(R.id.one_notice).count > 0 &&
                !main.findViewById<SwipeRefreshLayout>(R.id.one_swipe).isRefreshing
        }
        screen("home", main)

        main.findViewById<View>(R.id.main_check2).performClick()
        waitUntil("the category tab's goods", 15000) {
            main.findViewById<View>(R.id.two_hint)?.isShown == true &&
                !main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing
        }
        screen("category", main)

        // the cart tab is for members: a guest's tap opens the login screen
        touchUp(main.findViewById(R.id.main_check3))
        screen("login", started(main))
    }
}
