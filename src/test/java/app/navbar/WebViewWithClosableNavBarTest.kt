/*
 * Checks the popup path of the offer viewer. A window opened from the offer's web view is shown in
 * a container with a close bar while the offer's web view is hidden. Each way of ending the popup
 * removes it: the close button, back with no history, a load error, an external link or a lost
 * renderer. After the close button the offer is visible again.
 */
package app.navbar

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import app.LocalServer
import app.module
import app.presentation.find
import app.presentation.showWebOffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewWithClosableNavBarTest {

    @Test
    fun popupOpensAboveTheOfferAndClosesItself() = LocalServer().use { server ->
        val module = module(server)
        val viewer = module.showWebOffer("${server.url}/offer").get()
        val controller = viewer.controller!!
        val primary = controller.webView
        assertEquals("${server.url}/offer", shadowOf(primary).lastLoadedUrl)
        // Finishing the offer page's load injects the offer controller script.
        shadowOf(primary).webViewClient.onPageFinished(primary, "${server.url}/offer")
        assertTrue(shadowOf(primary).lastEvaluatedJavascript.startsWith("const HYPROfferController"))

        val openPopup = {
            val transport = primary.WebViewTransport()
            shadowOf(primary).webChromeClient.onCreateWindow(primary, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
            val popup = controller.popup!!
            assertEquals(transport.webView, popup.webView)
            assertEquals(View.GONE, primary.visibility)
            assertTrue(popup.getChildAt(1) === popup.webView && popup.getChildAt(0).find(CloseButton::class.java).size == 1)
            popup
        }
        val client = { popup: WebViewWithClosableNavBar -> shadowOf(popup.webView).webViewClient }

        openPopup().getChildAt(0).find(CloseButton::class.java)[0].performClick()
        assertNull(controller.popup)
        assertEquals(View.VISIBLE, primary.visibility)

        var popup = openPopup()
        // While the popup can go back, back navigates inside it instead of closing it.
        shadowOf(popup.webView).setCanGoBack(true)
        viewer.onBackPressed()
        assertEquals(1, shadowOf(popup.webView).goBackInvocations)
        shadowOf(popup.webView).setCanGoBack(false)
        client(popup).onReceivedError(popup.webView, -2, "unreachable", "${server.url}/missing")
        assertNull(controller.popup)

        popup = openPopup()
        // A non-web scheme is handed to the system as a view intent, and the popup is blanked and
        // closed.
        client(popup).onPageStarted(popup.webView, "market://details?id=x", null)
        assertEquals("about:blank", shadowOf(popup.webView).lastLoadedUrl)
        assertNull(controller.popup)
        val external = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "market://details?id=x", external.action to external.dataString)

        popup = openPopup()
        client(popup).onRenderProcessGone(popup.webView, null)
        assertNull(controller.popup)
    }
}
