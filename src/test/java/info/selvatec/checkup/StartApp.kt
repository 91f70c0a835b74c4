package info.selvatec.checkup

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Spinner
import info.selvatec.checkup.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher does, with the server stand-in on this machine, follows the
 * activities it opens, prints what the last screen shows and saves it as target/start-screen.png.
 * Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = Host.server()
        try {
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            while (true) activity = Host.followStarted() ?: break
            val root = activity.window.decorView
            // The login screen fills its document types from the server.
            Host.waitFor("the screen to load", 10) {
                root.findViewById<Spinner>(R.id.mSpinnerDocumentType)?.adapter?.count ?: 1 > 0
            }
            println("Screen: ${activity.javaClass.simpleName}")
            Host.texts(root).forEach { println("  $it") }
            root.findViewById<Spinner>(R.id.mSpinnerDocumentType)?.adapter?.let { adapter ->
                println("  document types: " + (0 until adapter.count).joinToString { adapter.getItem(it).toString() })
            }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/start-screen.png")
        } finally {
            server.stop()
        }
    }
}
