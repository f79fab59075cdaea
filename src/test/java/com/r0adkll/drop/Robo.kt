/*
 * What the tests and the sample runner share: the main looper, Compose text in every window (the
 * sheet is its own window), the app's signing certificate, and a local HTTP server.
 */
package com.r0adkll.drop

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper, frames and delays included, for [ms] of fake time. */
fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Pumps the main looper until [value] gives non-null: OkHttp's answers resume on Main. */
fun <T> awaitMain(value: () -> T?): T {
    val deadline = System.nanoTime() + 30_000_000_000
    while (true) {
        settle(50)
        value()?.let { return it }
        check(System.nanoTime() < deadline) { "nothing came in 30 s" }
        Thread.sleep(10)
    }
}

fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews

fun nodes(views: List<View> = windows()): List<SemanticsNode> {
    fun owners(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { owners(v.getChildAt(it)) }
        else -> emptyList()
    }
    return views.flatMap(::owners).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

fun texts(views: List<View> = windows()): List<String> = nodes(views).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

fun findText(text: String): SemanticsNode? =
    nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

fun hasText(text: String) = findText(text) != null

fun clickText(text: String) {
    val node = checkNotNull(findText(text)) { "no node with text '$text'" }
    checkNotNull(node.config.getOrNull(SemanticsActions.OnClick)?.action) { "'$text' is not clickable" }.invoke()
    settle()
}

/** The package manager's part: the certificate an installed APK would be signed with. */
fun signApp(certificate: ByteArray = "drop-sample-key".toByteArray()) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate))) }
}

/** The receiver the installer session [sessionId] was committed with; null before its commit. Opens no session. */
fun statusReceiver(installer: PackageInstaller, sessionId: Int): IntentSender? =
    ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(Shadow.extract(installer), "sessions")[sessionId]
        ?.let { ReflectionHelpers.getField(Shadow.extract<ShadowPackageInstaller.ShadowSession>(it), "statusReceiver") }

/** The installer's part: its verdict on a committed session. */
fun IntentSender.sendStatus(status: Int, message: String? = null) {
    val verdict = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
    sendIntent(RuntimeEnvironment.getApplication(), 0, verdict, null, null)
}

/** An HTTP server on this machine that records each call and answers it through [answer]. */
class LocalServer(var answer: (Call) -> Pair<Int, String> = { 404 to "" }) : AutoCloseable {
    data class Call(val method: String, val path: String, val query: Map<String, String>, val authorization: String?, val body: String)

    val calls = CopyOnWriteArrayList<Call>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery?.split("&")
                ?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val call = Call(
                exchange.requestMethod, exchange.requestURI.path, query.orEmpty(),
                exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString(),
            )
            calls += call
            val (status, body) = answer(call)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** An Update as the server sends it. */
fun updateJson(buildId: String = "b2", sha256: String = "00", size: Long = 3, url: String = "http://127.0.0.1:1/$buildId.apk", extra: String = "") =
    """{"buildId":"$buildId","label":"Beta","versionName":"1.1","versionCode":2,"channel":"main","headline":"New",""" +
        """"downloadUrl":"$url","downloadUrlExpiresAt":"2099-01-01T00:00:00Z","fileSize":$size,"fileSha256":"$sha256"$extra}"""
