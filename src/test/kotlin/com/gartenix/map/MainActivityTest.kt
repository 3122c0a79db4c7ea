package com.gartenix.map

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://appassets.androidplatform.net/assets/index.html"
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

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
        val response = webView.webViewClient.shouldInterceptRequest(webView, request(page))!!
        assertEquals("text/html", response.mimeType)
        assertArrayEquals(File("src/main/assets/index.html").readBytes(), response.data.readBytes())
        assertNull(webView.webViewClient.shouldInterceptRequest(webView, request("https://appassets.androidplatform.net/other.html")))
    }
}
