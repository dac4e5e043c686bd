/*
 * Drives the manifest's launcher activity under Robolectric on a 320 x 640 mdpi screen and judges
 * it by pixel colours, read from an image view's bitmap or from the bitmap the shadow
 * WallpaperManager received. JUnit builds a new instance for each test, so each test gets its own
 * activity from Start.launch, and @Before waits for planet 0 and its name. Image loads and the
 * wallpaper render run off the main thread, so checks go through waitUntil, which polls while
 * idling the main looper.
 */
package marc.spacegalaxywallpaper

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.runBlocking
import marc.spacegalaxywallpaper.Start.Companion.launch
import marc.spacegalaxywallpaper.Start.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The colours of the placeholder images in res/drawable-nodpi. */
private val BACKGROUNDS = listOf(0xFF10206A, 0xFF54106A, 0xFF085858, 0xFF6A1024, 0xFF1E5A10).map(Long::toInt)
/**
 * These are indexed by the planet's position, and the tests take that index as the order the next
 * button steps through.
 */
private val PLANETS = listOf(0xFFFF8C00, 0xFF00D8FF, 0xFFFFE020, 0xFFFF3030, 0xFF80FF80).map(Long::toInt)
private val NAMES = listOf(0xFFFFFFFF, 0xFFFF80C0, 0xFF80A0FF, 0xFFC0A060, 0xFFC080FF).map(Long::toInt)
/** Where the band of a name image stands, as a part of its height. */
private const val NAME_Y = 131f / 160

private const val IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

// A screen taller than the planet's 9:16 image: 320 x 640 pixels, the planet drawn at 36..604.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h640dp-mdpi")
class ActionActivityTest {

    /**
     * The controller is kept so a test can pause and resume the activity. The cast fails at
     * construction if the launcher activity is not ActionActivity.
     */
    private val controller = launch()
    private val activity = controller.get() as ActionActivity

    private fun view(id: Int): ImageView = activity.findViewById(id)

    /**
     * This gives null while the drawable is not yet a BitmapDrawable, so a waitUntil on it keeps
     * polling. For a bitmap 160 high, y = NAME_Y reads row 131.
     */
    private fun color(id: Int, y: Float = 0.5f) = (view(id).drawable as? BitmapDrawable)?.bitmap?.let {
        it.getPixel(it.width / 2, (it.height * y).toInt())
    }

    /** The home screen's wallpaper as Robolectric's WallpaperManager last received it. */
    private fun wallpaper() = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)

    /**
     * performClick returns true only when a click listener is set, so a button with none fails
     * here.
     */
    private fun click(id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    private fun touch(action: Int, x: Float) = activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200f, 0))

    /**
     * The non-short-circuit and sends the UP even when the DOWN was not consumed, and the result
     * is true only if both were consumed.
     */
    private fun swipe(fromX: Float, toX: Float) = touch(MotionEvent.ACTION_DOWN, fromX) and touch(MotionEvent.ACTION_UP, toX)

    private fun waitForPlanet(i: Int) = waitUntil {
        color(R.id.planet) == PLANETS[i] && color(R.id.planet_name, NAME_Y) == NAMES[i]
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a later call does not
     * see that intent again.
     */
    private fun lastStarted(): Intent = shadowOf(activity).nextStartedActivity

    @Before
    fun firstScreen() = waitForPlanet(0)

    @Test
    fun launchOpensFullScreenWithFirstBackgroundAndPlanet() {
        assertEquals(IMMERSIVE, activity.window.decorView.systemUiVisibility)
        waitUntil { color(R.id.bg) == BACKGROUNDS[0] && view(R.id.bar).drawable != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vf3).visibility)
        assertEquals(View.VISIBLE, view(R.id.planetnameon).visibility)
        assertEquals(View.GONE, view(R.id.planetnameoff).visibility)
    }

    @Test
    fun backgroundButtonsShowAndKeepTheirBackground() {
        click(R.id.b3)
        waitUntil { color(R.id.bg) == BACKGROUNDS[2] }
        click(R.id.b5)
        waitUntil { color(R.id.bg) == BACKGROUNDS[4] }
        // This calls the suspend function directly, without the button. Pixel (5, 5) lies above
        // the planet.
        val bitmap = runBlocking { activity.setWallpaper() }
        assertEquals(BACKGROUNDS[4], bitmap.getPixel(5, 5))
        assertEquals(bitmap, wallpaper())
    }

    @Test
    fun nextAndPreviousWrapAtBothEndsWithTheirNames() {
        // After five clicks 5 % 5 = 0, so next wraps from the last planet to the first, and
        // previous then wraps from the first back to 4.
        for (i in 1..5) {
            click(R.id.xplanet)
            waitForPlanet(i % 5)
        }
        click(R.id.preplanet)
        waitForPlanet(4)
    }

    @Test
    fun swipeLeftIsNextAndSwipeRightIsPrevious() {
        // With no horizontal travel this must not change the planet, since the swipe that follows
        // alone has to reach planet 1.
        swipe(150f, 150f) // a tap, not a swipe
        swipe(250f, 50f)
        waitForPlanet(1)
        swipe(50f, 250f)
        swipe(50f, 250f)
        waitForPlanet(4)
    }

    @Test
    fun nameTogglesShowAndHideTheName() {
        click(R.id.planetnameon)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vf3).visibility)
        assertEquals(View.VISIBLE, view(R.id.planetnameoff).visibility)
        assertEquals(View.GONE, view(R.id.planetnameon).visibility)
        click(R.id.planetnameoff)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vf3).visibility)
        assertEquals(View.GONE, view(R.id.planetnameoff).visibility)
        assertEquals(View.VISIBLE, view(R.id.planetnameon).visibility)
    }

    @Test
    fun setWallpaperComposesTheScreenWhileTouchesAreSwallowed() {
        // Holding the resources' lock keeps the render at its first decode, so it can be seen running.
        synchronized(activity.resources.assets) {
            click(R.id.btnsetWP)
            assertEquals("Please Wait !", ShadowToast.getTextOfLatestToast())
            // With idle = false the main looper is not run, so this polls until the activity
            // consumes a DOWN, which means it is swallowing touches while the render is held.
            waitUntil(idle = false) { touch(MotionEvent.ACTION_DOWN, 250f) }
            assertTrue(swipe(250f, 50f))
            assertNull(wallpaper())
        }
        waitUntil { wallpaper() != null && !touch(MotionEvent.ACTION_DOWN, 250f) }
        val plain = wallpaper()!!
        assertEquals(320, plain.width)
        assertEquals(640, plain.height)
        assertEquals(BACKGROUNDS[0], plain.getPixel(5, 5))
        assertEquals(BACKGROUNDS[0], plain.getPixel(160, 186)) // above the planet's disc, centred
        assertEquals(PLANETS[0], plain.getPixel(160, 200))
        assertEquals(PLANETS[0], plain.getPixel(160, 440))
        assertEquals(BACKGROUNDS[0], plain.getPixel(160, 500)) // the name is hidden

        // Once the render is over, a swipe is no longer reported as consumed, yet it still moves
        // to planet 1.
        assertFalse(swipe(250f, 50f))
        waitForPlanet(1)
        click(R.id.planetnameon)
        click(R.id.btnsetWP)
        // This waits for a bitmap that differs from the plain one. The new render has the name at
        // y = 500, where the plain one had background.
        waitUntil { wallpaper() != plain }
        val named = wallpaper()!!
        assertEquals(PLANETS[1], named.getPixel(160, 320))
        assertEquals(NAMES[1], named.getPixel(160, 500))
    }

    @Test
    fun linksOpenTheirAddresses() {
        mapOf(R.id.proBtn to "https://store.example/apps/details?id=com.example.galaxywallpapershd",
                R.id.btnrate to "https://store.example/apps/details?id=com.example.galaxywallpaper",
                R.id.btnmore to "https://store.example/apps/dev?id=0000000000000000000",
                R.id.btnfb to "https://social.example/galaxy-wallpapers/").forEach { (id, address) ->
            click(id)
            val intent = lastStarted()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(address, intent.dataString)
        }
    }

    @Test
    fun backGoesHomeAndKeepsTheActivity() {
        // Back starts the home screen instead of finishing, so the activity stays alive.
        activity.onBackPressed()
        val intent = lastStarted()
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun resumeSetsTheImmersiveFlagsAgain() {
        activity.window.decorView.systemUiVisibility = 0
        controller.pause().resume()
        assertEquals(IMMERSIVE, activity.window.decorView.systemUiVisibility)
    }
}
