/*
 * The start (test scope): `mvn -B test -Dtest=StartApp`. Plays the Android system under Robolectric and no
 * more: starts the relay stand-in on 127.0.0.1, points bridge.server at it, plugs in one stand-in USB-serial
 * adapter, launches MainActivity, waits for the profile library and the update check, then prints what the
 * screen shows and writes a screenshot to target/start.png.
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alrora.bridge.MainActivity
import com.alrora.bridge.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import relay.Relay

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {

    @Test
    fun start() {
        val relay = Relay()
        System.setProperty("bridge.server", relay.start())
        try {
            Host.plugUsbDevice(permission = true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val brands = activity.findViewById<Spinner>(R.id.spBrand)!!
            Host.runUntil { brands.adapter.count > 1 && ShadowDialog.getLatestDialog() != null }

            println("== Main screen ==")
            printTexts(activity.window.decorView)
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { d ->
                println("== Dialog ==")
                printTexts(d.window!!.decorView)
                d.dismiss()
            }
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
            Host.stop()
        } finally {
            relay.shutdown()
        }
    }

    private fun printTexts(v: View) {
        if (!v.isShown) return
        val name = if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (_: Exception) { "" } else ""
        val text = when (v) {
            is Spinner -> "[" + (v.selectedItem ?: "") + "] of " + (0 until v.count).joinToString(" | ") { "${v.getItemAtPosition(it)}" }
            is CompoundButton -> v.text.toString() + if (v.isChecked) ": on" else ": off"
            is EditText -> v.text.toString().ifEmpty { "(" + (v.hint ?: "") + ")" }
            is TextView -> v.text.toString()
            else -> null
        }
        if (!text.isNullOrBlank()) println(if (name.isEmpty()) text.trimEnd() else "$name: ${text.trimEnd()}")
        if (v is ViewGroup && v !is Spinner) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
