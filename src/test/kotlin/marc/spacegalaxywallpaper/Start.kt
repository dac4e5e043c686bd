// The host's part, which Android itself plays on a phone: Robolectric launches the manifest's
// launcher activity and writes what the screen shows to target/screen.png (see README.md).
package marc.spacegalaxywallpaper

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import com.squareup.picasso.PicassoProvider
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * This is not a check of the app. It renders the launched screen to a PNG once every image has
 * loaded.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val activity = launch().get()
        val images = intArrayOf(R.id.bg, R.id.planet, R.id.planet_name, R.id.bar, R.id.xplanet, R.id.preplanet,
                R.id.btnsetWP, R.id.planetnameon, R.id.btnfb, R.id.btnrate, R.id.btnmore, R.id.proBtn)
        // Picasso fills these views off the main thread, so the draw waits until all twelve have a
        // drawable.
        waitUntil { images.all { activity.findViewById<ImageView>(it).drawable != null } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // Picasso's fade-in
        val screen = activity.window.decorView
        // Drawing the decor view paints the whole window into a bitmap of the window's size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** Starts the launcher activity of the manifest, as the phone's launcher does. */
        @Suppress("UNCHECKED_CAST")
        fun launch(): ActivityController<Activity> {
            // An Android build starts the providers that the manifest declares; Robolectric does not.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            // getLaunchIntentForPackage gives null when the manifest declares no launcher
            // activity, and the !! then throws. setup() carries the activity through create, start
            // and resume until it is visible.
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(activityClass, intent).setup()
        }

        /** Runs the main looper (unless told not to) while Picasso's and the coroutines' threads work, until done() holds. */
        fun waitUntil(idle: Boolean = true, done: () -> Boolean) {
            // The 20-second deadline is real time and is checked before each pass, so a condition
            // that never holds ends in an IllegalStateException. With idle = false only the sleep
            // runs, so queued main-thread work waits while background threads go on.
            val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos()
            while (!done()) {
                check(System.nanoTime() < deadline) { "timed out" }
                if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
        }
    }
}
