/*
 * Robolectric tests drive MainActivity through the same entry points the bundled page and the
 * system use. These are the object exposed to JavaScript as "AndroidBridge", the WebView's client
 * and chrome client, activity results for pickers, the camera and permissions, the TextToSpeech
 * shadow, the back dispatcher and the lifecycle. Each test builds one controller, grants any
 * permissions, then runs setup. Results are fed back with answer(), which idles the main looper so
 * posted work has run before the assertions. The getters for activity, WebView and speech engine
 * re-read current state on every use.
 */
package com.gartenix.map

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The URL the activity is expected to load at launch, also used as the origin in the
     * geolocation prompt.
     */
    private val page = "https://appassets.androidplatform.net/assets/index.html"
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * The exact script the activity evaluates when no photo reaches the page; the && guard makes
     * it a no-op if the page defines no handler.
     */
    private val noPhoto = "window.onCameraPhoto && window.onCameraPhoto(null)"
    /**
     * JUnit makes a new instance per test, so each test gets a fresh controller; no lifecycle runs
     * until setup().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * Assumes the activity's content view has the WebView as its first child.
     */
    private val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * The most recently created engine; it is null until the activity creates one during setup.
     */
    private val tts get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    private fun start(vararg granted: String) {
        // Permissions must be granted before setup because the activity checks them during launch,
        // as the location tests show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        controller.setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls the object the activity lends the page as "AndroidBridge", as the page would. */
    private fun call(method: String, vararg args: Any): Any? {
        // Finds the method by name alone, so arguments must already have the Java types the bridge
        // expects, e.g. Double for speak's pitch and volume; idling afterwards lets any work the
        // method posts to the main thread finish.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        return bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args).also { idle() }
    }

    private fun next() = shadowOf(activity).nextStartedActivityForResult.intent

    private fun answer(request: Intent, resultCode: Int, data: Intent? = null) {
        // Delivers the result to whichever registered launcher started this intent.
        shadowOf(activity).receiveResult(request, resultCode, data)
        idle()
    }

    private fun answerPermissions(vararg granted: String) {
        shadowOf(activity.application).grantPermissions(*granted)
        val names = arrayOf(fine, coarse)
        // Names are always fine then coarse, the order launch asks in; answerPermissions(coarse)
        // yields [DENIED, GRANTED]. The shadow grant above keeps later permission checks
        // consistent with this result.
        val results = names.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        answer(next(), RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray()))
    }

    /**
     * A GET main-frame request with no headers; only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchShowsTheBundledPage() {
        controller.setup()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        // The bundled index.html is served byte for byte as text/html, while another path on the
        // same host returns null, which lets the WebView load it normally.
        val response = webView.webViewClient.shouldInterceptRequest(webView, request(page))!!
        assertEquals("text/html", response.mimeType)
        assertArrayEquals(File("src/main/assets/index.html").readBytes(), response.data.readBytes())
        assertNull(webView.webViewClient.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/other.html")))
    }

    // Photos

    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        // Single-file image chooser parameters, passed unchanged on every onShowFileChooser call.
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun galleryAnswersEachChooserOnce() {
        start(coarse)
        val answers = mutableListOf<String>()
        fun choose(name: String) =
            webView.webChromeClient!!.onShowFileChooser(webView, { answers += "$name:${it.joinToString()}" }, chooserParams)
        // Trace: "picked" gets the chosen URI. Opening "cancelled" while "replaced" is still
        // pending answers "replaced" with an empty array, and a cancelled result also gives an
        // empty array, so each callback is called exactly once.
        choose("picked")
        val pick = next()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        answer(pick, RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        choose("replaced")
        choose("cancelled")
        answer(next(), RESULT_CANCELED)
        assertEquals(listOf("picked:content://media/1", "replaced:", "cancelled:"), answers)
    }

    /** Takes a photo of the given size as the camera app would, and gives the size the page receives. */
    private fun photo(width: Int, height: Int): String {
        call("takePhoto")
        val capture = next()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera intent carries the output URI the activity expects the camera app to write
        // to; a PNG is written there before the OK result is sent.
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        answer(capture, RESULT_OK)
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.onCameraPhoto && window.onCameraPhoto('data:image/jpeg;base64,"))
        // The JPEG payload is the text between "base64," and the closing quote of the evaluated
        // script.
        val jpeg = Base64.decode(js.substringAfter("base64,").substringBefore("'"), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        return "${bitmap.width}x${bitmap.height}"
    }

    // FileProvider keeps the roots it first reads for the whole process, and each Robolectric test has a new
    // cache folder: so all camera cases run in one activity.
    @Test
    fun cameraAnswersThePageOncePerPhoto() {
        start(coarse)
        call("takePhoto")
        answer(next(), RESULT_CANCELED)
        assertEquals(noPhoto, shadowOf(webView).lastEvaluatedJavascript)
        // 2000x1000 comes back as 900x450, so the longer side is scaled down to 900 and the ratio
        // kept; 600x300 is returned unchanged, so smaller photos are not enlarged.
        assertEquals("900x450", photo(2000, 1000))
        assertEquals("600x300", photo(600, 300))
        call("takePhoto")
        val capture = next()
        // Emptying the cache folder before the OK result removes the captured file, and the page
        // then gets the same null answer as a cancel.
        activity.cacheDir.listFiles()!!.forEach { it.delete() }
        answer(capture, RESULT_OK)
        assertEquals(noPhoto, shadowOf(webView).lastEvaluatedJavascript)
    }

    // Location

    @Test
    fun launchWithoutLocationAsksForFineAndCoarse() {
        start()
        assertArrayEquals(arrayOf(fine, coarse), next().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
    }

    @Test
    fun launchWithOneLocationPermissionAsksNothing() {
        // One location permission is enough for launch to ask nothing;
        // locationPromptWithPermissionIsGrantedAtOnce shows coarse alone also grants the prompt.
        start(fine)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    /** The page asks for the position; gives the answers its callback has had. */
    private fun prompt(): List<Boolean> {
        val answers = mutableListOf<Boolean>()
        webView.webChromeClient!!.onGeolocationPermissionsShowPrompt(page) { origin, allow, retain ->
            assertEquals(page, origin)
            // Every answer must be for this page's origin and must not ask the WebView to remember
            // the choice.
            assertFalse(retain)
            answers += allow
        }
        return answers
    }

    @Test
    fun locationPromptWithPermissionIsGrantedAtOnce() {
        start(coarse)
        assertEquals(listOf(true), prompt())
    }

    @Test
    fun locationPromptWithoutPermissionIsAnsweredOnceByTheRequest() {
        start()
        // Trace: a prompt during the launch request stays unanswered until the request returns,
        // and a denial answers false. A later prompt starts its own request, which next() picks
        // up. Granting coarse answers only that prompt with true and leaves the earlier list at
        // one entry.
        val duringLaunchRequest = prompt()
        assertEquals(listOf<Boolean>(), duringLaunchRequest)
        answerPermissions()
        assertEquals(listOf(false), duringLaunchRequest)
        val denied = prompt()
        assertEquals(listOf<Boolean>(), denied)
        answerPermissions()
        assertEquals(listOf(false), denied)
        val granted = prompt()
        answerPermissions(coarse)
        assertEquals(listOf(true), granted)
        assertEquals(listOf(false), denied)
    }

    // Speech

    private fun ready() = shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

    /**
     * Registers the voice in the shadow's shared voice list; network marks the voice as needing a
     * connection.
     */
    private fun voice(name: String, locale: Locale, network: Boolean = false) =
        Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, emptySet()).also { ShadowTextToSpeech.addVoice(it) }

    @Test
    fun speechBridgeDoesNothingBeforeTheEngineIsReady() {
        start(coarse)
        voice("en-gb-x-rjs-local", Locale.UK)
        // Before ready() reports a successful init, speak, setVoiceByName and getVoices have no
        // effect, and getVoices returns an empty JSON array.
        call("speak", "Hello", true, 1.0, 1.0)
        call("setVoiceByName", "en-gb-x-rjs-local")
        assertNull(shadowOf(tts).lastSpokenText)
        assertNull(tts.voice)
        assertEquals("[]", call("getVoices"))
    }

    @Test
    fun speakClampsPitchAndVolumeAtAFixedRate() {
        start(coarse)
        ready()
        // Initialisation sets the language to UK English.
        assertEquals(Locale.UK, shadowOf(tts).currentLanguage)
        // Pitch and rate are read from the engine's private parameter bundle, which holds them
        // multiplied by 100.
        val params = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(tts) as Bundle
        call("speak", "Hello", true, 3.0, 2.0)
        assertEquals("Hello", shadowOf(tts).lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).queueMode)
        // Pitch 3.0 is clamped to 1.5 (150) and 0.1 to 0.5 (50); volume 2.0 becomes 1 and -1.0
        // becomes 0; rate stays 0.92 (92) whatever is passed; true flushes the queue and false
        // appends.
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        assertEquals(92, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(1f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        call("speak", "Bye", false, 0.1, -1.0)
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).queueMode)
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        assertEquals(0f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
    }

    @Test
    fun voicesAreEnglishMergedAndBalancedByGender() {
        start(coarse)
        ready()
        voice("en-gb-x-gba-network", Locale.UK, network = true)
        voice("en-gb-x-gba-local", Locale.UK)
        voice("en-au-x-aom-local", Locale("en", "AU"))
        voice("en-us-x-iod-local", Locale.US)
        voice("en-gb-x-rjs-local", Locale.UK)
        voice("fr-fr-x-tpf-local", Locale.FRANCE)
        voice("en-us-language", Locale.US)
        voice("en-gb-language", Locale.UK)
        // Of eight registered voices, four come back. The network duplicate of gba is merged into
        // its local name and French is dropped. The rest are ordered female, male, unknown and
        // labelled with a number per gender.
        val json = call("getVoices") as String
        // One of the two unknown voices fills the fourth place; which one is the engine's order.
        val unknown = Regex(""""name":"([^"]+)","label":"Voice 1"""").find(json)!!.groupValues[1]
        assertTrue(unknown in listOf("en-us-language", "en-gb-language"))
        assertEquals("""[{"name":"en-gb-x-gba-local","label":"Female 1","gender":"female"},""" +
            """{"name":"en-gb-x-rjs-local","label":"Male 1","gender":"male"},""" +
            """{"name":"en-au-x-aom-local","label":"Male 2","gender":"male"},""" +
            """{"name":"$unknown","label":"Voice 1","gender":"unknown"}]""", json)
    }

    @Test
    fun setVoiceByNameKeepsTheVoiceForAnUnknownName() {
        start(coarse)
        ready()
        voice("en-gb-x-rjs-local", Locale.UK)
        call("setVoiceByName", "en-gb-x-rjs-local")
        assertEquals("en-gb-x-rjs-local", tts.voice.name)
        // An unknown name leaves the previously set voice in place.
        call("setVoiceByName", "no-such-voice")
        assertEquals("en-gb-x-rjs-local", tts.voice.name)
    }

    // Screen, back button and closing

    @Test
    fun keepScreenOnIsSetThenCleared() {
        start(coarse)
        call("setKeepScreenOn", true)
        // The bridge toggles the keep-screen-on flag on the activity's window.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        call("setKeepScreenOn", false)
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun orientationIsLockedThenUnlocked() {
        start(coarse)
        call("setOrientationLock", true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.requestedOrientation)
        call("setOrientationLock", false)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    /** Presses back; the page's window.__androidBack() gives the answer. */
    private fun back(pageAnswer: String) {
        activity.onBackPressedDispatcher.onBackPressed()
        // The activity evaluates a script on back; its callback is given the page's answer as the
        // raw string.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
    }

    @Test
    fun backAsksThePageThenHistoryThenFinishes() {
        start(coarse)
        shadowOf(webView).pushEntryToHistory(page)
        shadowOf(webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/other.html")
        // "true" means the page handled back, so nothing else happens; "false" goes back one
        // history step; the third press, answered "null", finishes the activity without another
        // goBack.
        back("true")
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        back("false")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        back("null")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingStopsSpeechAndDestroysTheWebView() {
        start(coarse)
        ready()
        call("speak", "Hello", true, 1.0, 1.0)
        // References are taken before destroy because the getters read through the activity, which
        // is gone afterwards.
        val web = webView
        val speech = tts
        // Closing stops any speech, shuts down the engine and destroys the WebView.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(speech).isStopped)
        assertTrue(shadowOf(speech).isShutdown)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
