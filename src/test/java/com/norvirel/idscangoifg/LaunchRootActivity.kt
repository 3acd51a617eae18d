package com.norvirel.idscangoifg

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stubserver.StubServers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command: the stand-in servers, then IDScanGoApplication and the manifest's launcher activity as the
 * host starts them (with -Dlaunch.uri, a deep link), then a screenshot to -Dlaunch.png.
 * Not matched by surefire's default includes: mvn -q test -Dtest=LaunchRootActivity
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON) // the servers' settings are in place before the application starts
class LaunchRootActivity {
    @Test
    fun launch() {
        // Must run before the application is first read, because that read is what creates it
        // under lazy loading.
        StubServers.start()
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // If the manifest declares several launcher activities, only the first is used.
        val info = app.packageManager.queryIntentActivities(launcher, 0).firstOrNull()
        assertNotNull("no LAUNCHER activity in manifest", info)
        val name = info!!.activityInfo.name
        val uri = System.getProperty("launch.uri").orEmpty()
        val intent = if (uri.isEmpty()) Intent(launcher) else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        println("LAUNCH application=${app.javaClass.name} launcher=$name uri=$uri")

        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        // setClassName sends even a deep link explicitly to the launcher activity.
        val controller = Robolectric.buildActivity(cls, intent.setClassName(app, name)).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(java.lang.Long.getLong("launch.millis", 2000L)))
        // The screen on top: the last of the app's activities that the launcher started (the terms, after a deep
        // link; a permission request has no component), or the launcher.
        val next = generateSequence { shadowOf(controller.get()).nextStartedActivity }.lastOrNull { it.component != null }
        @Suppress("UNCHECKED_CAST")
        val shown = if (next == null) controller.get()
            else Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
        looper.idle()
        println("LAUNCH showing ${shown.javaClass.name}")

        val root = shown.window.decorView
        // The qualifiers give a 360x640 dp screen at xhdpi, 2 px per dp, so about 720x1280 pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("launch.png", "target/launch.png"))
        out.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LAUNCH screenshot ${out.absolutePath} ${root.width}x${root.height}")
    }
}
