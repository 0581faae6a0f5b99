/*
 * Drives the presentation controller end to end under Robolectric by injecting calls with js(...)
 * as if the script side had invoked the presentation listener, then waiting on module.lastScript
 * to see which script the native side evaluated in reply. The view helpers search the decor tree
 * by type and pick buttons by label. open checks that the next recorded activity start has the
 * expected class before building that screen. Each step waits for the reply to the step before it,
 * so the order of injected calls matters.
 */
package app.presentation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.LocalServer
import app.core.ApplicationModule
import app.js
import app.lastScript
import app.module
import app.placement.PlacementImpl
import app.state.PresentationState
import app.waitFor
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Depth-first search. A view that matches returns only itself, so its children are not searched,
 * and a non-matching leaf gives an empty list. Because Button and EditText extend TextView,
 * find(TextView::class.java) also returns them. Example: a layout holding a Button and a
 * FrameLayout with another Button yields both buttons, in child order.
 */
fun <T : View> View.find(type: Class<T>): List<T> = if (type.isInstance(this)) listOf(type.cast(this)!!) else
    (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).find(type) } } ?: emptyList()

/**
 * first throws NoSuchElementException when no button on the screen has exactly this label.
 */
fun Activity.button(text: String) = window.decorView.find(Button::class.java).first { it.text == text }

/** Waits for the screen that the JS core's call asked for, and opens it. */
fun <T : Activity> open(type: Class<T>): ActivityController<T> {
    // peekNextStartedActivity does not consume the recorded start, so this only waits until some
    // activity launch has been requested.
    waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    // nextStartedActivity consumes the recorded intent, so the next open call checks the launch
    // after this one rather than this one again.
    assertEquals(type.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    // Builds a new instance with a default intent and runs setup, which takes it through create,
    // start, resume and visible.
    return Robolectric.buildActivity(type).setup()
}

fun ApplicationModule.showWebOffer(url: String): ActivityController<HyprMXOfferViewerActivity> {
    // The ad JSON comes first, then "{}", 1L and "{}", in the argument order the web offer
    // listener call takes.
    js("HYPRPresentationListener", "showWebOffer", "{\"id\":\"o1\",\"type\":\"web\",\"url\":\"$url\"}", "{}", 1L, "{}")
    return open(HyprMXOfferViewerActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
class DefaultPresentationControllerTest {

    @Test
    fun offersOpenTheViewerWhichReportsItsDismissal() = LocalServer().use { server ->
        val module = module(server)
        // initialize must run before showAd, because its reply script creates the
        // HYPRPresentationController object that later scripts call.
        module.presentationController.initialize()
        waitFor { module.lastScript == "const HYPRPresentationController = new PresentationController({\"userId\":\"user-1\"});" }
        module.presentationController.showAd(module.getPlacement("rewarded"))
        waitFor { module.lastScript == "HYPRPresentationController.showAd('rewarded');" }

        val ad = "{\"id\":\"o1\",\"type\":\"web\",\"url\":\"${server.url}/offer\"}"
        // The four offer calls take different argument lists. The MRAID call carries the placement
        // name, and the VAST call puts 1L ahead of its two JSON strings.
        for (show in listOf<() -> Any?>(
            { module.js("HYPRPresentationListener", "showMraidOffer", ad, "{}", "rewarded", 1L, "{}") },
            { module.js("HYPRPresentationListener", "showWebOffer", ad, "{}", 1L, "{}") },
            { module.js("HYPRPresentationListener", "showWebtrafficOffer", ad, "{}", 1L, "{}") },
            { module.js("HYPRPresentationListener", "showVastOffer", ad, 1L, "{}", "{}") }
        )) {
            show()
            val viewer = open(HyprMXOfferViewerActivity::class.java)
            // Each shown offer leaves its controller script in PresentationState, which is read
            // here after the viewer opens.
            assertTrue(PresentationState.offerPresentation!!.offerScript.startsWith("const HYPROfferController = new OfferController("))
            viewer.get().onBackPressed()
            // Teardown must run for the dismissal to be observed. A back press ending the offer is
            // reported as adDismissed(false).
            viewer.pause().stop().destroy()
            waitFor { module.lastScript == "HYPRPresentationController.adDismissed(false);" }
            // The ad is requested again so that the next iteration, and the malformed call after
            // the loop, run against a pending showAd.
            module.presentationController.showAd(module.getPlacement("rewarded"))
        }
        // With unparseable offer JSON, dismissal is reported straight away.
        module.js("HYPRPresentationListener", "showWebOffer", "{broken", "{}", 1L, "{}")
        waitFor { module.lastScript == "HYPRPresentationController.adDismissed(false);" }
        // Every earlier start was consumed by open, so null here shows the broken offer launched
        // no viewer.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun requiredInformationAndNoOffersScreensReportBack() = LocalServer().use { server ->
        val module = module(server)
        // The first field sets no required flag and the second sets required false; only the first
        // blocks submission below.
        val fields = "[{\"name\":\"age\",\"title\":\"Age\"},{\"name\":\"nick\",\"title\":\"Nickname\",\"required\":false}]"
        module.js("HYPRPresentationListener", "showRequiredInfo", fields, "{\"title\":\"About you\"}")
        val form = open(HyprMXRequiredInformationActivity::class.java).get()
        val inputs = form.window.decorView.find(EditText::class.java)
        // Each field title becomes the hint of its EditText, in list order.
        assertEquals(listOf("Age", "Nickname"), inputs.map { it.hint.toString() })
        assertTrue(form.window.decorView.find(TextView::class.java).any { it.text == "About you" })
        form.button("Submit").performClick()
        // Submitting with the Age field empty keeps the form open.
        assertTrue(!form.isFinishing)
        inputs[0].setText("30")
        form.button("Submit").performClick()
        // The empty optional Nickname field is left out of the completion parameters; only age is
        // sent.
        waitFor { module.lastScript == "HYPRPresentationController.requiredInfoPresentationCompletedWithParams({\"age\":\"30\"});" }

        module.js("HYPRPresentationListener", "showRequiredInfo", fields, "{}")
        // Leaving the form with back, rather than Submit, is reported as a cancellation.
        open(HyprMXRequiredInformationActivity::class.java).apply { get().onBackPressed() }.pause().stop().destroy()
        waitFor { module.lastScript == "HYPRPresentationController.requiredInfoPresentationCancelled();" }
        // Unparseable field JSON also ends in requiredInfoPresentationCancelled.
        module.js("HYPRPresentationListener", "showRequiredInfo", "not json", "{}")
        waitFor { module.lastScript == "HYPRPresentationController.requiredInfoPresentationCancelled();" }

        module.js("HYPRPresentationListener", "showNoAd", "{\"title\":\"Nothing today\"}")
        val noOffers = open(HyprMXNoOffersActivity::class.java)
        assertTrue(noOffers.get().window.decorView.find(TextView::class.java).any { it.text == "Nothing today" })
        noOffers.get().button("Close").performClick()
        noOffers.pause().stop().destroy()
        // Closing the no-offers screen is reported the same way as a dismissed offer,
        // adDismissed(false).
        waitFor { module.lastScript == "HYPRPresentationController.adDismissed(false);" }
    }

    @Test
    fun adEventsReachThePlacementListener() = LocalServer().use { server ->
        val module = module(server)
        val heard = mutableListOf<String>()
        module.getPlacement("rewarded").listener = object : RewardedPlacementListener {
            override fun onAdStarted(placement: PlacementImpl) { heard += "started ${placement.name}" }
            override fun onAdClosed(placement: PlacementImpl, finished: Boolean) { heard += "closed $finished" }
            override fun onAdDisplayError(placement: PlacementImpl, hyprMXError: HyprMXErrors) { heard += "error $hyprMXError" }
            override fun onAdRewarded(placement: PlacementImpl, rewardName: String, rewardValue: Int) { heard += "reward $rewardName $rewardValue" }
        }
        // adFinished becomes onAdClosed(true) and adCanceled becomes onAdClosed(false). The reward
        // value arrives as the string "5" and reaches the listener as the Int 5.
        module.js("HYPRPresentationListener", "adStarted", "rewarded")
        module.js("HYPRPresentationListener", "adRewarded", "rewarded", "coins", "5")
        module.js("HYPRPresentationListener", "adFinished", "rewarded")
        module.js("HYPRPresentationListener", "adCanceled", "rewarded")
        module.js("HYPRPresentationListener", "adDisplayError", "rewarded", "no video")
        // Callbacks may arrive after js returns, so the test waits for all five before comparing
        // order.
        waitFor { heard.size == 5 }
        assertEquals(listOf("started rewarded", "reward coins 5", "closed true", "closed false", "error DISPLAY_ERROR"), heard)
        // A display error also posts to /client_errors a request naming HYPRErrorAdDisplay,
        // besides reaching the listener as DISPLAY_ERROR.
        waitFor { server.requests.any { it.startsWith("POST /client_errors") && "HYPRErrorAdDisplay" in it } }
    }

    @Test
    fun trampolineEventsReachTheOpenOffer() = LocalServer().use { server ->
        val module = module(server)
        val viewer = module.showWebOffer("${server.url}/offer").get()
        val webView = viewer.controller!!.webView
        // The trampoline's parameter object is appended as a query string to the target URL:
        // {"click":"1"} with /done loads /done?click=1 in the open viewer's WebView.
        module.js("HYPRPresentationListener", "onTrampolineReceived", "{\"click\":\"1\"}", "${server.url}/done", "{}", "[]")
        waitFor { shadowOf(webView).lastLoadedUrl == "${server.url}/done?click=1" }
        // A trampoline error finishes the open viewer activity.
        module.js("HYPRPresentationListener", "onTrampolineError", "expired")
        waitFor { viewer.isFinishing }
    }
}
