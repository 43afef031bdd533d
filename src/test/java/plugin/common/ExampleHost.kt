package plugin.common

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the Flutter engine's part for one call sent from the command line,
 * `mvn -q test -Dtest=ExampleHost -Dcall=<method> -Dargs='<JSON object>' [-Dplayservices=true]`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        if (System.getProperty("playservices") == "true") installPlayServices()
        val json = System.getProperty("args")?.let { JSONObject(it) }
        val args = json?.keys()?.asSequence()?.associateWith { json.get(it).takeIf { v -> v != JSONObject.NULL } }
        println(Host().send(System.getProperty("call")!!, args))
    }
}

fun installPlayServices() =
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

/** Attaches a new CommonPlugin to a messenger and an activity, as the Flutter engine does. */
class Host {
    private val messenger = BinaryMessenger()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    @Volatile var reply: Any? = null
    @Volatile private var line: String? = null

    init {
        CommonPlugin().apply {
            onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
            onAttachedToActivity(ActivityPluginBinding(activity))
        }
    }

    /** Sends the call to CommonPlugin's channel and waits up to ten seconds for its reply's line. */
    fun send(method: String, args: Map<String, Any?>? = null): String {
        val channel = CommonPlugin::class.java.getDeclaredField("channelName").apply { isAccessible = true }
        line = null
        messenger.send(channel.get(null) as String, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) = answer("success: $result").also { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer("error: $errorCode $errorMessage")
        })
        val end = System.currentTimeMillis() + 10_000
        while (line == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return line ?: "no reply"
    }

    /** As in the engine, a reply from another thread than the main one throws and is lost. */
    private fun answer(text: String) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Reply off the main thread: $text" }
        line = text
    }
}
