/*
 * The start: Robolectric, the app's host here, launches the app as a launcher does, from the
 * launcher intent of the packaged manifest, and prints the URL that its WebView loaded.
 */
package ir.garravan.app

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        println("${type.simpleName} loaded ${shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl}")
    }
}
