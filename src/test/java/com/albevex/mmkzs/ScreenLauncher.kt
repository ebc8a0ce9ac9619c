package com.albevex.mmkzs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.albevex.mmkzs.homepage.HomePageFragment
import com.albevex.mmkzs.splash.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (not part of the default test run): MainActivity against the backend named by
 * reader.backend, then saves the screen to target/screen.png. -Dscreen.tab=N shows tab N instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenLauncher {

    @Test
    fun start() {
        val activity = startMain()
        val home = activity.tab<HomePageFragment>(0)
        waitUntil("home loaded") { home.displayedLatestUpdateBooks.isNotEmpty() }
        // covers and details arrive a little later
        val settled = System.currentTimeMillis() + 3000
        waitUntil("covers") { System.currentTimeMillis() > settled }
        System.getProperty("screen.tab")?.let { activity.tab<androidx.fragment.app.Fragment>(it.toInt()) }
        waitUntil("drawn") { System.currentTimeMillis() > settled + 500 }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/screen.png")
    }
}
