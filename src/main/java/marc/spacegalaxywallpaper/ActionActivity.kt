/*
 * Lets the user pick a background, a planet and an optional planet-name overlay, previews them as
 * stacked full-screen ImageViews, and renders the chosen combination into a screen-sized bitmap
 * that becomes the device wallpaper. The indices pos1, pos2 and pos3 are the shared state.
 * Background buttons set pos1, while swipes and the next/previous arrows move pos2 and pos3
 * together, wrapping at both ends. Each change reloads the matching preview through Picasso.
 * Tapping the set button blocks touch input, renders from those same indices on a background
 * coroutine, then unblocks input; the name toggles only change view visibility, which the render
 * reads to decide whether to paint the name layer.
 */
package marc.spacegalaxywallpaper

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import android.widget.ViewFlipper

import com.squareup.picasso.Picasso

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The activity itself is the single click listener for every button, and onClick picks the action
 * by view id.
 */
class ActionActivity : AppCompatActivity(), View.OnClickListener {

    // General views
    private lateinit var imageViewBG: ImageView
    private lateinit var imageViewPlanet: ImageView
    private lateinit var imageViewName: ImageView
    /**
     * Real display size in pixels, system bar areas included, filled in onCreate; every preview
     * resize and the rendered bitmap use it.
     */
    private var width: Int = 0
    private var height: Int = 0
    private lateinit var fl: FrameLayout

    // Background choice
    private var pos1 = 0
    /**
     * Entry order matches the buttons: b1 uses index 0 through b5 using index 4.
     */
    private val bgIds = intArrayOf(R.drawable.b01k, R.drawable.b02k, R.drawable.b03k,R.drawable.b04k, R.drawable.b05k)

    private lateinit var btn1: Button
    private lateinit var btn2: Button
    private lateinit var btn3: Button
    private lateinit var btn4: Button
    private lateinit var btn5: Button

    // Swipe to change planet
    private var pos2 = 0
    private var pos3 = 0
    //chose planet views
    private lateinit var flipper2: ViewFlipper
    private val planetIds = intArrayOf(R.drawable.player07, R.drawable.player08, R.drawable.player09,R.drawable.player010, R.drawable.player011)
    private val nameIds = intArrayOf(R.drawable.name07, R.drawable.name08, R.drawable.name09, R.drawable.name010, R.drawable.name011)
    private lateinit var nextplanet2: ImageView
    private lateinit var preplanet2: ImageView
    private lateinit var setwallpaper: ImageView

    // see name
    private lateinit var nameon: ImageView
    private lateinit var nameoff: ImageView
    private lateinit var flipper3: ViewFlipper

    //other buttons
    private lateinit var barimg: ImageView
    private lateinit var fbbtn: ImageView
    private lateinit var ratebtn: ImageView
    private lateinit var morebtn: ImageView
    private lateinit var proVersionBtn: ImageView

    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP x to tell swipe direction.
     */
    private var initialX: Float = 0f
    /**
     * Written from the coroutine thread through enable(true) and read on the main thread in
     * dispatchTouchEvent, so the write must be visible across threads.
     */
    @Volatile
    private var enabled = true

    /**
     * Non-sticky immersive mode hides both bars until the user swipes one in, after which the
     * system clears these flags; onResume reapplies them.
     */
    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI()
        setContentView(R.layout.activity_action)

        // get screen width & height
        val metrics = DisplayMetrics()
        // getRealMetrics includes the navigation bar area, which suits a layout drawn under the
        // hidden bars.
        windowManager.defaultDisplay.getRealMetrics(metrics)

        this.width = metrics.widthPixels
        this.height = metrics.heightPixels

        fl = findViewById(R.id.activity_action)

        flipper2 = this.findViewById(R.id.vf2)
        flipper3 = this.findViewById(R.id.vf3)

        imageViewPlanet = findViewById(R.id.planet)
        // Planet and name use a 9:16 box from the screen width, e.g. width 1080 gives 1080 * 16 /
        // 9 = 1920 with integer division.
        Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)

        imageViewName = findViewById(R.id.planet_name)
        Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)

        imageViewBG = findViewById(R.id.bg)
        // The background is resized to the exact screen size, so its aspect ratio is not kept.
        Picasso.get().load(bgIds[pos1]).resize(width, height).into(imageViewBG)

        nextplanet2 = findViewById(R.id.xplanet)
        Picasso.get().load(R.drawable.buttonxpl).into(nextplanet2)

        preplanet2 = findViewById(R.id.preplanet)
        Picasso.get().load(R.drawable.buttonprepl).into(preplanet2)

        setwallpaper = findViewById(R.id.btnsetWP)
        Picasso.get().load(R.drawable.buttonset).into(setwallpaper)

        nextplanet2.setOnClickListener(this)
        preplanet2.setOnClickListener(this)
        setwallpaper.setOnClickListener(this)

        nameon = findViewById(R.id.planetnameon)
        Picasso.get().load(R.drawable.toggon).into(nameon)

        // No image is loaded here; the toggoff image is first loaded when nameon is tapped.
        nameoff = findViewById(R.id.planetnameoff)

        barimg = findViewById(R.id.bar)
        Picasso.get().load(R.drawable.bar).into(barimg)

        fbbtn = findViewById(R.id.btnfb)
        Picasso.get().load(R.drawable.facebook).into(fbbtn)

        ratebtn = findViewById(R.id.btnrate)
        Picasso.get().load(R.drawable.rate).into(ratebtn)

        morebtn = findViewById(R.id.btnmore)
        Picasso.get().load(R.drawable.more).into(morebtn)

        proVersionBtn = findViewById(R.id.proBtn)
        Picasso.get().load(R.drawable.pro).into(proVersionBtn)

        fbbtn.setOnClickListener(this)
        ratebtn.setOnClickListener(this)
        morebtn.setOnClickListener(this)
        nameon.setOnClickListener(this)
        nameoff.setOnClickListener(this)
        proVersionBtn.setOnClickListener(this)

        btn1 = findViewById(R.id.b1)
        btn2 = findViewById(R.id.b2)
        btn3 = findViewById(R.id.b3)
        btn4 = findViewById(R.id.b4)
        btn5 = findViewById(R.id.b5)

        btn1.setOnClickListener(this)
        btn2.setOnClickListener(this)
        btn3.setOnClickListener(this)
        btn4.setOnClickListener(this)
        btn5.setOnClickListener(this)
    }

    /**
     * Receives only touches that no child view consumed. A pure tap (same x on down and up)
     * changes nothing.
     */
    override fun onTouchEvent(touchevent: MotionEvent): Boolean {

        when (touchevent.action) {
            MotionEvent.ACTION_DOWN -> {
                // save x
                initialX = touchevent.x
            }
            MotionEvent.ACTION_UP -> {
                val x2: Float = touchevent.x

                // swipe to the left
                if (initialX > x2) {

                    this.pos2++
                    this.pos3++

                    if (pos2 == planetIds.size) {
                        this.pos2 = 0
                        Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                    } else if (pos2 < planetIds.size) {
                        Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                    }

                    if (pos3 == nameIds.size) {
                        this.pos3 = 0
                        Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                    } else if (pos3 < nameIds.size) {
                        Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                    }

                }
                // swipe to the right
                else if (initialX < x2) {

                    this.pos2--
                    this.pos3--

                    if (pos2 < 0) {
                        this.pos2 = planetIds.size - 1
                        Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                    } else if (pos2 >= 0) {
                        Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                    }

                    if (pos3 < 0) {
                        this.pos3 = nameIds.size - 1
                        Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                    } else if (pos3 >= 0) {
                        Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                    }
                }

            }
        }
        return false
    }

    /**
     * Handles every registered button; ids with no branch are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Each background button updates the preview and records its index so the render uses
            // the same image.
            R.id.b1 -> {
                Picasso.get().load(bgIds[0]).resize(width, height).into(imageViewBG)
                pos1 = 0
            }
            R.id.b2 -> {
                Picasso.get().load(bgIds[1]).resize(width, height).into(imageViewBG)
                pos1 = 1
            }
            R.id.b3 -> {
                Picasso.get().load(bgIds[2]).resize(width, height).into(imageViewBG)
                pos1 = 2
            }
            R.id.b4 -> {
                Picasso.get().load(bgIds[3]).resize(width, height).into(imageViewBG)
                pos1 = 3
            }
            R.id.b5 -> {
                Picasso.get().load(bgIds[4]).resize(width, height).into(imageViewBG)
                pos1 = 4
            }
            // Same stepping and wrapping as a left swipe.
            R.id.xplanet -> {

                this.pos2++
                this.pos3++

                if (pos2 == planetIds.size) {
                    this.pos2 = 0
                    Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                } else if (pos2 < planetIds.size) {
                    Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                }

                if (pos3 == nameIds.size) {
                    this.pos3 = 0
                    Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                } else if (pos3 < nameIds.size) {
                    Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                }

            }
            // Same stepping and wrapping as a right swipe.
            R.id.preplanet -> {

                this.pos2--
                this.pos3--

                if (pos2 < 0) {
                    this.pos2 = planetIds.size - 1
                    Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                } else if (pos2 >= 0) {
                    Picasso.get().load(planetIds[pos2]).resize(width, width * 16 / 9).into(imageViewPlanet)
                }

                if (pos3 < 0) {
                    this.pos3 = nameIds.size - 1
                    Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                } else if (pos3 >= 0) {
                    Picasso.get().load(nameIds[pos3]).resize(width, width * 16 / 9).into(imageViewName)
                }
            }
            // Opens an external page with ACTION_VIEW, handled by whichever app claims the link.
            R.id.proBtn -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://store.example/apps/details?id=com.example.galaxywallpapershd")
                startActivity(i)
            }
            // Tapping the "on" toggle shows the name overlay and swaps in the "off" toggle. So
            // while nameon is visible, names are hidden, which setWallpaper relies on.
            R.id.planetnameon -> {
                flipper3.visibility = View.VISIBLE
                nameon.visibility = View.GONE
                nameoff.visibility = View.VISIBLE
                Picasso.get().load(R.drawable.toggoff).into(nameoff)
            }
            R.id.planetnameoff -> {
                flipper3.visibility = View.GONE
                nameon.visibility = View.VISIBLE
                nameoff.visibility = View.GONE
                Picasso.get().load(R.drawable.toggon).into(nameon)
            }
            // The toast appears before the render starts, so the user sees feedback while input is
            // blocked.
            R.id.btnsetWP -> {

                Toast.makeText(this, "Please Wait !", Toast.LENGTH_LONG).show()

                // Decoding and setting the wallpaper run off the main thread. The toast is shown
                // and input is disabled before the launch, while still on the main thread.
                // While the render runs, dispatchTouchEvent swallows every touch, so nothing can
                // change pos1, pos2 or pos3 mid-render.
                enable(false)
                // GlobalScope is not tied to this activity's lifecycle, so the render keeps
                // running even if the activity leaves the foreground.
                GlobalScope.launch(Dispatchers.Default) {

                    setWallpaper()
                    // Runs on the Default dispatcher thread after setWallpaper returns, including
                    // after a caught IOException.
                    enable(true)

                }
            }
            R.id.btnrate -> {
                val r = Intent(Intent.ACTION_VIEW)
                r.data = Uri.parse("https://store.example/apps/details?id=com.example.galaxywallpaper")
                startActivity(r)
            }
            R.id.btnmore -> {
                val m = Intent(Intent.ACTION_VIEW)
                m.data = Uri.parse("https://store.example/apps/dev?id=0000000000000000000")
                startActivity(m)
            }
            R.id.btnfb -> {
                val fb = Intent(Intent.ACTION_VIEW)
                fb.data = Uri.parse("https://social.example/galaxy-wallpapers/")
                startActivity(fb)
            }
        }

    }

    /**
     * Composites background, planet and optionally name into one screen-sized bitmap, then hands
     * it to WallpaperManager. It has no suspension points, and the caller in onClick discards the
     * returned bitmap.
     */
    suspend fun setWallpaper(): Bitmap {

        // center the planet vertically on the screen
        var bitmapheight = height
        // This is the planet's scaled height: the same width * 16 / 9 used when
        // loading it into the views.
        var planetheight = width * 16 / 9

        var y = 0

        // Centers the planet box vertically. For example, height 2400 and width 1080 give
        // planetheight 1920, y = 240 and bitmapheight = 2160, so the planet spans rows 240 to
        // 2160. If the screen is not taller than the box, y stays 0 and the planet fills 0 to
        // height.
        if (bitmapheight > planetheight) {
            y = (bitmapheight - planetheight) / 2
            bitmapheight -= y
        }

        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 2400 screen needs about 10.4 MB.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // decode bitmaps
        val b1 = BitmapFactory.decodeResource(this.resources, bgIds[pos1])
        val b2 = BitmapFactory.decodeResource(this.resources, planetIds[pos2])
        val b3 = BitmapFactory.decodeResource(this.resources, nameIds[pos3])

        // wrap them in drawables
        var d1 : Drawable = BitmapDrawable(this.baseContext.resources, b1)
        var d2 : Drawable = BitmapDrawable(this.baseContext.resources, b2)
        var d3 : Drawable = BitmapDrawable(this.baseContext.resources, b3)

        // set bounds for background and planet
        d1.setBounds(0, 0, canvas.width, canvas.height)
        d2.setBounds(0, y, canvas.width, bitmapheight)
        
        // Draw order sets layering: background first, planet over it, and the name, when included,
        // on top.
        d1.draw(canvas)
        d2.draw(canvas)

        // if the planet name is hidden, leave it out,
        // else paint the planet name too
        if (nameon.visibility == View.VISIBLE) {

            val wallpaperManager = WallpaperManager.getInstance(applicationContext)
            try {
                wallpaperManager.setBitmap(bitmap)
            } catch (e: IOException) {
                e.printStackTrace()
                // Toasts need the main thread, and this code runs on the coroutine thread.
                runOnUiThread { Toast.makeText(this, "Wallpaper not set !", Toast.LENGTH_LONG).show() }
            }

        } else {

            // The name uses the planet's bounds because both previews share the same 9:16 resize,
            // so they stay aligned.
            d3.setBounds(0, y, canvas.width, bitmapheight)
            d3.draw(canvas)

            val wallpaperManager = WallpaperManager.getInstance(applicationContext)
            try {
                wallpaperManager.setBitmap(bitmap)
            } catch (e: IOException) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this, "Wallpaper not set !", Toast.LENGTH_LONG).show() }
            }
        }

        // The same bitmap that was passed to setBitmap.
        return bitmap
    }

    override fun onResume() {
        hideSystemUI()
        super.onResume()
    }

    /**
     * Back sends the user to the home screen instead of finishing this activity.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startActivity(startMain)
    }

    private fun enable(b: Boolean) {
        this.enabled = b
    }

    /**
     * While disabled, returning true consumes every touch before any view or onTouchEvent sees it,
     * so the indices cannot change during a render.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = if (enabled) {
        super.dispatchTouchEvent(ev)
    } else {
        true }
}
