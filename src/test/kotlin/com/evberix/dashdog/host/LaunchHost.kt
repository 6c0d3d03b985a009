package com.evberix.dashdog.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evberix.dashdog.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The app's start here: Robolectric is the host, and only its JUnit runner builds the Android sandbox, so [main]
 * runs this class through JUnitCore. It launches MainActivity (through DashDogApplication) and prints what the
 * screen shows: the splash on the first frame, then the first route.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchHost {
    @Test
    fun launch() {
        // The cockpit redraws every frame: frames run only as the clock moves, so idling ends.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        println("=== first frame ===")
        dumpScreen(controller.get())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        println("=== after start ===")
        dumpScreen(controller.get())
        controller.pause().stop().destroy()
    }

    private fun dumpScreen(activity: MainActivity) {
        val root = findComposeRoot(activity.window.decorView) ?: error("no compose root")
        dump(root.semanticsOwner.unmergedRootSemanticsNode, "")
    }

    private fun findComposeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun dump(n: SemanticsNode, indent: String) {
        val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val desc = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val role = n.config.getOrNull(SemanticsProperties.Role)
        val parts = listOfNotNull(role?.let { "[$it]" }, text?.let { "\"$it\"" }, desc?.let { "($it)" })
        val next = if (parts.isEmpty()) indent else { println(indent + parts.joinToString(" ")); "$indent  " }
        n.children.forEach { dump(it, next) }
    }
}

fun main() {
    val result = JUnitCore.runClasses(LaunchHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
