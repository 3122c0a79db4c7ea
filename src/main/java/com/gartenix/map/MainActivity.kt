/*
 * Hosts one full-screen WebView that loads a web page bundled in the app's assets and serves as
 * that page's native side. The page calls Android features through a JavaScript object: camera
 * capture, screen and orientation control, and text-to-speech. Camera results go back to the page
 * asynchronously by evaluating JavaScript that calls window.onCameraPhoto. Location and
 * file-picker requests from the page are passed to activity-result launchers, and the WebView's
 * callbacks wait in fields until those results arrive. The launchers are created as property
 * initializers, before onCreate runs, which the Activity Result API requires; speech works only
 * after onInit reports success.
 */
package com.gartenix.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    private lateinit var webView: WebView
    private lateinit var tts: TextToSpeech
    /**
     * Stays false until onInit succeeds; while it is false, speak and setVoiceByName do nothing
     * and getVoices returns an empty array.
     */
    private var ttsReady = false
    /**
     * The page's file-chooser callback, held from onShowFileChooser until the gallery result
     * arrives; it is set to null once answered so it is answered only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Origin and callback of a geolocation prompt waiting for the runtime permission result; a
     * newer prompt overwrites an older one.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    /**
     * True while a permission dialog is open, whether started at launch or by a prompt, so a
     * second request is not launched.
     */
    private var locationRequestPending = false
    /**
     * FileProvider URI of the temporary file the camera writes into; takePhoto sets it and the
     * camera result reads it and then clears it.
     */
    private var cameraImageUri: Uri? = null

    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        filePathCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else emptyArray())
        filePathCallback = null
    }

    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success && cameraImageUri != null) {
                try {
                    val stream = contentResolver.openInputStream(cameraImageUri!!)
                    // If the file cannot be decoded, decodeStream returns null, reading its width
                    // throws, and the catch below sends null to the page.
                    val orig = BitmapFactory.decodeStream(stream)
                    stream?.close()
                    val max = 900
                    // Scales the image so its longer side is at most 900 px. For example, a
                    // 3000x4000 photo gives 900/4000 = 0.225 and becomes 675x900, while a 600x800
                    // image gives a scale above 1 and is kept unchanged.
                    val scale = max / maxOf(orig.width, orig.height).toFloat()
                    val bitmap = if (scale < 1f) {
                        Bitmap.createScaledBitmap(orig,
                            (orig.width * scale).toInt(),
                            (orig.height * scale).toInt(), true)
                    } else orig
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 72, baos)
                    // NO_WRAP keeps the base64 text on one line so it can sit inside the
                    // single-quoted JavaScript string.
                    val base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                    // Posting queues evaluateJavascript on the view's UI thread, after the current
                    // work finishes.
                    webView.post {
                        webView.evaluateJavascript(
                            "window.onCameraPhoto && window.onCameraPhoto('data:image/jpeg;base64,$base64')", null)
                    }
                } catch (e: Exception) {
                    webView.post { webView.evaluateJavascript("window.onCameraPhoto && window.onCameraPhoto(null)", null) }
                }
            } else {
                // On a cancelled or failed capture, the page receives null so it can stop waiting.
                webView.post { webView.evaluateJavascript("window.onCameraPhoto && window.onCameraPhoto(null)", null) }
            }
            // Cleared so that a later result cannot reuse an old file URI.
            cameraImageUri = null
        }

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // When the request came from launch and no prompt is waiting, the callback is null and
        // nothing is answered; retain is false, so the WebView does not remember the decision.
        pendingGeoCallback?.invoke(pendingGeoOrigin, granted, false)
        pendingGeoOrigin = null
        pendingGeoCallback = null
        locationRequestPending = false
    }

    /**
     * If initialization fails, ttsReady stays false and every speech call stays a no-op.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts.language = Locale.UK
            ttsReady = true
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tts = TextToSpeech(this, this)
        // Maps the /assets/ path on the loader's default host onto the APK's assets folder; the
        // page URL loaded below uses that host.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setGeolocationEnabled(true)
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = false
                loadWithOverviewMode = false
            }
            // Serves bundled assets through the asset loader
            webViewClient = object : WebViewClient() {
                // For requests outside the handled path the loader returns null, and the WebView
                // then loads them normally.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    callback: ValueCallback<Array<Uri>>,
                    params: FileChooserParams
                ): Boolean {
                    // Any earlier chooser callback that is still open gets an empty result before
                    // it is replaced; returning true tells the WebView that the app now owns the
                    // callback.
                    filePathCallback?.onReceiveValue(arrayOf())
                    filePathCallback = callback
                    galleryLauncher.launch("image/*")
                    return true
                }

                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    if (hasLocationPermission()) {
                        // Permission is already granted, so the prompt is allowed at once, without
                        // retaining the decision.
                        callback.invoke(origin, true, false)
                    } else {
                        pendingGeoOrigin = origin
                        pendingGeoCallback = callback
                        // The WebView callback is held until the permission result arrives and is
                        // answered there. A request still open, such as the launch's, answers it too,
                        // as Android would cancel a second one.
                        if (!locationRequestPending) locationPermissionLauncher.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                        locationRequestPending = true
                    }
                }
            }
        }

        // Registered as window.AndroidBridge. The WebView calls these methods on a background
        // thread, which is why the methods that touch the window or launchers wrap their work in
        // runOnUiThread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun takePhoto() {
                runOnUiThread {
                    try {
                        // The temporary file goes in cacheDir, and the authority string must match
                        // a FileProvider declared for this package or getUriForFile throws.
                        val tmp = File.createTempFile("note_photo_", ".jpg", cacheDir)
                        cameraImageUri = FileProvider.getUriForFile(
                            this@MainActivity, "$packageName.fileprovider", tmp)
                        cameraLauncher.launch(cameraImageUri!!)
                    } catch (e: Exception) {
                        webView.post {
                            webView.evaluateJavascript("window.onCameraPhoto && window.onCameraPhoto(null)", null)
                        }
                    }
                }
            }

            @JavascriptInterface
            fun setKeepScreenOn(keep: Boolean) {
                runOnUiThread {
                    if (keep) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            @JavascriptInterface
            fun setOrientationLock(lock: Boolean) {
                runOnUiThread {
                    requestedOrientation = if (lock)
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    else
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }

            @JavascriptInterface
            fun speak(text: String, interrupt: Boolean, pitch: Double, volume: Double) {
                if (!ttsReady) return
                // Pitch is clamped to 0.5–1.5, so a request of 2.0 speaks at 1.5; volume is
                // clamped to 0–1, and the rate is always 0.92.
                tts.setPitch(pitch.toFloat().coerceIn(0.5f, 1.5f))
                tts.setSpeechRate(0.92f)
                val params = Bundle().apply {
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.toFloat().coerceIn(0f, 1f))
                }
                // Interrupt drops anything queued; otherwise the text is spoken after what is
                // already queued.
                val queueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                // The utterance ID comes from the text's hash, so identical texts share an ID.
                tts.speak(text, queueMode, params, text.hashCode().toString())
            }

            @JavascriptInterface
            fun getVoices(): String {
                // Returns a JSON array of at most four English voices: female and male voices
                // interleaved, with unknown-gender voices filling the remaining places.
                if (!ttsReady) return "[]"
                val all = tts.voices?.filter { it.locale.language == "en" } ?: return "[]"

                // Names that differ only by a -local or -network suffix collapse into one entry
                // that prefers the voice not needing a network; for example, "x-local" and
                // "x-network" both group as "x", and the local one is kept.
                val deduped = all.groupBy { it.name.replace("-local","").replace("-network","") }
                    .mapValues { (_, v) -> if (v.size > 1) v.firstOrNull { !it.isNetworkConnectionRequired } ?: v.first() else v.first() }
                    .values.toList()

                fun pick(gender: String, preferGB: Boolean, max: Int) =
                    deduped.filter { gender(it.name) == gender }
                        .sortedWith(compareBy({
                            // With preferGB, en_GB voices get sort key 0 and others 1, then ties
                            // sort by name; without it every key is 0 and only the name orders
                            // them.
                            val gb = it.locale.toString().startsWith("en_GB")
                            if (preferGB) if (gb) 0 else 1 else 0
                        }, { it.name }))
                        .take(max)

                val females = pick("female", true,  2)   // max 2 UK-first
                val males   = pick("male",   true,  2)
                // Unknown-gender voices fill up to four in total; for example, 2 females and 1
                // male leave room for 1, and no gendered voices leave room for 4.
                val unknown = deduped.filter { gender(it.name) == "unknown" }
                    .take(maxOf(0, 4 - females.size - males.size))

                val picked = buildList {
                    // Alternates F1, M1, F2, M2; when one list is shorter, the rest of the other
                    // list follows.
                    val fi = females.iterator(); val mi = males.iterator()
                    while (fi.hasNext() || mi.hasNext()) {
                        if (fi.hasNext()) add(fi.next())
                        if (mi.hasNext()) add(mi.next())
                    }
                    addAll(unknown)
                }

                // The counters number each gender's labels in output order, giving for example
                // Female 1, Male 1, Female 2.
                var f = 0; var m = 0; var u = 0
                val json = picked.map { v ->
                    val g = gender(v.name)
                    val label = when (g) {
                        "female" -> "Female ${++f}"
                        "male"   -> "Male ${++m}"
                        else     -> "Voice ${++u}"
                    }
                    """{"name":"${v.name}","label":"$label","gender":"$g"}"""
                }.joinToString(",")

                return "[$json]"
            }

            // Infers a voice's gender from codes in its engine name
            private fun gender(id: String): String {
                // Matching is a case-insensitive substring test, and the checks run in order, so a
                // name containing several codes takes the first check that matches.
                val s = id.lowercase()
                if (s.contains("gba")) return "female"
                if (s.contains("gbg") || s.contains("gbb") || s.contains("rjs")) return "male"
                if (s.contains("sfg") || s.contains("tpf") || s.contains("iom") || s.contains("iob") || s.contains("iol") || s.contains("aob")) return "female"
                if (s.contains("sfm") || s.contains("tpm") || s.contains("iod") || s.contains("aom")) return "male"
                return "unknown"
            }

            @JavascriptInterface
            fun setVoiceByName(name: String) {
                // An engine that is not ready, or an unknown name, leaves the current voice
                // unchanged.
                if (!ttsReady) return
                val voices = tts.voices ?: return
                val found = voices.firstOrNull { it.name == name } ?: return
                tts.voice = found
            }
        }, "AndroidBridge")

        setContentView(webView)

        // Request location on launch if not granted
        if (!hasLocationPermission()) {
            locationPermissionLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
            // Set so that a geolocation prompt arriving while this dialog is open waits for its
            // result instead of launching another request.
            locationRequestPending = true
        }

        // Clears the memory and disk caches on every creation, so no response cached by an earlier
        // run is reused.
        webView.clearCache(true)
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html")
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page is asked first. evaluateJavascript returns a JSON-encoded value, so the
                // string "true" means the page handled Back; any other result falls back to
                // WebView history and then to finishing the activity.
                webView.evaluateJavascript("(function(){ return typeof window.__androidBack === 'function' && window.__androidBack(); })()") { result ->
                    if (result != "true") {
                        if (webView.canGoBack()) webView.goBack() else finish()
                    }
                }
            }
        })
    }

    /**
     * A grant of either fine or coarse location counts as permission.
     */
    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun onDestroy() {
        // Stops and shuts down the speech engine to release it, and destroys the WebView before
        // the superclass call.
        tts.stop(); tts.shutdown(); webView.destroy(); super.onDestroy()
    }
}
