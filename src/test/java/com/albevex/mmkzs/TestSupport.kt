package com.albevex.mmkzs

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.albevex.mmkzs.splash.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and the fake clock) until the condition holds; the stand-in answers on other threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The fragment of tab [index] as MainActivity's ViewPager2 hosts it. */
inline fun <reified F : Fragment> MainActivity.tab(index: Int): F {
    MainActivity.switchToTab(index)
    waitUntil("tab $index") { supportFragmentManager.findFragmentByTag("f$index")?.view != null }
    return supportFragmentManager.findFragmentByTag("f$index") as F
}

fun <T : View> View.find(id: Int): T = findViewById(id)
