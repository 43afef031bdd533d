/*
 * Connects a Flutter method channel to Android platform services. Each incoming call is routed by
 * its method name to a private handler, which reads its arguments from the call and answers
 * through its Result. Play Services status, device info, package info and the two intent launchers
 * reply directly on the calling thread. Audio extraction also runs there, copying the first audio
 * track of a video sample by sample into a new file in the cache directory. Watermarking, album
 * saving, cropping and advertising-id lookup run in GlobalScope coroutines and send their reply
 * back on the main thread. The application context is set when the plugin attaches to the engine.
 * The activity is tracked through the attach, detach and reattach callbacks and may be null.
 */
package plugin.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebSettings

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One instance is both the channel's call handler and the receiver of activity lifecycle
 * callbacks, so the activity field it sets is the one the handlers read.
 */
class CommonPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

    companion object {
        private const val channelName = "com.facemagicx.plugin/common"
        /**
         * Passed to showErrorDialog as the request code for the dialog's resolution activity.
         */
        private const val requestCode = 1000
    }

    /**
     * Cleared on both detach paths and set again on attach or reattach, so it is null whenever no
     * activity is bound, including during a configuration change.
     */
    private var activity: Activity? = null
    /**
     * This is the application context, set in onAttachedToEngine. Activities started from it need
     * FLAG_ACTIVITY_NEW_TASK, which is why gotoAppStore and sendSms add that flag.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        MethodChannel(binding.binaryMessenger, channelName).setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "isGooglePlayServicesAvailable" -> isGooglePlayServicesAvailable(call, result)
            "extractAudioFromVideo" -> extractAudioFromVideo(call, result)
            "addImageWatermark" -> addImageWatermark(call, result)
            "getAdvertisingId" -> getAdvertisingId(result)
            "saveAlbum" -> saveAlbum(call, result)
            "getDeviceInfo" -> getDeviceInfo(result)
            "gotoAppStore" -> gotoAppStore(call, result)
            "getPackageInfo" -> getPackageInfo(result)
            "cropImage" -> cropImage(call, result)
            "sendSms" -> sendSms(call, result)
        }
    }

    /**
     * Always replies with a Boolean. The dialog appears only when the check fails, the caller
     * asked for it and an activity is attached. For example, a failing code with showDialog true
     * but no activity returns false and shows nothing.
     */
    private fun isGooglePlayServicesAvailable(call: MethodCall, result: Result) {
        // Comparing with true turns a missing or null argument into false.
        val showDialog = call.argument<Boolean>("showDialog") == true
        val googleApi = GoogleApiAvailability.getInstance()
        val code = googleApi.isGooglePlayServicesAvailable(context)

        val activity = this.activity

        if (code != ConnectionResult.SUCCESS && showDialog && activity != null) {
            googleApi.showErrorDialog(activity, code, requestCode)
        }
        result.success(code == ConnectionResult.SUCCESS)
    }

    private fun extractAudioFromVideo(call: MethodCall, result: Result) {
        val inputFilePath = call.argument<String>("inputFilePath")
        if (inputFilePath == null) {
            result.error("-1", "Argument invalid", null)
            return
        }

        val extractor = MediaExtractor()
        extractor.setDataSource(inputFilePath)

        val trackCount = extractor.trackCount

        var i = 0
        var audioTrackIndex: Int = -1
        var mimeType: String? = null
        var format: MediaFormat? = null

        // Stops at the first track whose MIME type starts with "audio/". When one is found, format
        // and mimeType still hold that track's values after the loop.
        while (i < trackCount) {
            format = extractor.getTrackFormat(i)
            mimeType = format.getString(MediaFormat.KEY_MIME)

            if (mimeType != null && mimeType.startsWith("audio/")) {
                audioTrackIndex = i
                break
            }

            i++
        }

        if (audioTrackIndex == -1) {
            extractor.release()
            result.error("-1", "Not found audio track", null)
            return
        }

        // Selecting the track makes readSampleData return samples from this track only.
        extractor.selectTrack(audioTrackIndex)

        var extension: String
        var outputFormat: Int?

        when (mimeType) {
            MediaFormat.MIMETYPE_AUDIO_AMR_WB,
            MediaFormat.MIMETYPE_AUDIO_AMR_NB -> {
                extension = "3gp"
                outputFormat =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP
                    else null
            }
            MediaFormat.MIMETYPE_AUDIO_VORBIS,
            "audio/ogg" -> {
                extension = "ogg"
                outputFormat =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG
                    else null
            }
            MediaFormat.MIMETYPE_AUDIO_AAC,
            "audio/mp4" -> {
                extension = "m4a"
                outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            }
            MediaFormat.MIMETYPE_AUDIO_FLAC -> {
                extension = "flac"
                outputFormat = null
            }
            MediaFormat.MIMETYPE_AUDIO_MPEG -> {
                extension = "mp3"
                outputFormat = null
            }
            MediaFormat.MIMETYPE_AUDIO_OPUS -> {
                extension = "opus"
                outputFormat = MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM

            }
            else -> {
                extension = "wav"
                outputFormat = null
            }
        }

        val outputFilePath = context.cacheDir.path + "/" + System.currentTimeMillis() + "." + extension

        val muxer = MediaMuxer(outputFilePath, outputFormat ?: MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // A found audio track means the loop assigned format, so this non-null assertion holds
        // here.
        val muxerIndex = muxer.addTrack(format!!)

        // Tracks must be added before start, and samples can be written only after it.
        muxer.start()

        val byteBufferCapacity = 100 * 1024
        val byteBuffer = ByteBuffer.allocate(byteBufferCapacity)
        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            // Every sample is read into the buffer at offset 0, replacing the previous sample.
            bufferInfo.offset = 0
            bufferInfo.size = extractor.readSampleData(byteBuffer, 0)

            // readSampleData returns a negative size once the selected track has no more samples,
            // which ends the copy.
            if (bufferInfo.size < 0) {
                break
            } else {
                // Copying each sample's timestamp and flags keeps the original timing and
                // sync-frame markings in the output.
                bufferInfo.presentationTimeUs = extractor.sampleTime
                bufferInfo.flags = extractor.sampleFlags
                muxer.writeSampleData(muxerIndex, byteBuffer, bufferInfo)
                extractor.advance()
            }
        }

        // Stopping finishes writing the container; release then frees the muxer and the extractor.
        muxer.stop()
        muxer.release()
        extractor.release()

        result.success(outputFilePath)
    }

    /**
     * launch without a dispatcher runs on Dispatchers.Default. Arguments are read from the call
     * before the coroutine starts.
     */
    private fun addImageWatermark(call: MethodCall, result: Result) {
        val srcPath = call.argument<String>("srcPath")
        val watermarkPath = call.argument<String>("watermarkPath")
        val ratio = call.argument<Double>("ratio")
        val location = call.argument<String>("location")
        val offset = call.argument<Int>("offset")
        val targetPath = call.argument<String>("targetPath")

        GlobalScope.launch {
            val outcome = WatermarkProcessor(
                context,
                Uri.fromFile(File(srcPath!!)),
                Uri.fromFile(File(watermarkPath!!)),
                ratio!!.toFloat(),
                location!!,
                offset!!,
                Uri.fromFile(File(targetPath!!))
            ).process()
            val error = outcome?.error
            // Results go back to Flutter on the main thread, so the reply is posted to the main
            // looper. Success replies 0, and an error's class simple name becomes the error code.
            Handler(Looper.getMainLooper()).post {
                if (outcome?.isSuccess == true) { result.success(0) }
                else if (error != null) { result.error(error.javaClass.simpleName, error.message, null) }
            }
        }
    }

    private fun getAdvertisingId(result: Result) {
        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on the
        // IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val advertisingIdInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val id = advertisingIdInfo.getId()
                // The reply is posted through the activity's UI thread; with no activity attached,
                // no reply is sent.
                activity?.runOnUiThread { result.success(id) }
            } catch (error: Exception) {
                activity?.runOnUiThread { result.error(error.javaClass.simpleName, error.message, null) }
            }
        }
    }

    private fun saveAlbum(call: MethodCall, result: Result) {
        val albumName = call.argument<String>("albumName")
        val filePath = call.argument<String>("filePath")

        // albumName and filePath are passed on as they are, including null. On success the reply
        // is the outcome's value.
        GlobalScope.launch(Dispatchers.IO) {
            val outcome = AlbumSaver(context, albumName, filePath).save()
            val error = outcome?.error
            Handler(Looper.getMainLooper()).post {
                if (outcome?.isSuccess == true) { result.success(outcome.value) }
                else if (error != null) { result.error(error.javaClass.simpleName, error.message, null) }
            }
        }
    }

    /**
     * The suppression only silences the lint warning about reading ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    private fun getDeviceInfo(result: Result) {
        // Values can be null, such as when the http.agent property is unset, so the Dart side
        // receives a map that may contain nulls.
        val dict = mapOf(
            "deviceId" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            "userAgent" to System.getProperty("http.agent"),
            "webViewUserAgent" to WebSettings.getDefaultUserAgent(context),
            "androidSdkInt" to Build.VERSION.SDK_INT
        )
        result.success(dict)
    }

    /**
     * An exception from startActivity, such as no activity able to handle the intent, is returned
     * as an error whose code is the exception's class simple name.
     */
    private fun gotoAppStore(call: MethodCall, result: Result) {
        try {
            val applicationId = call.argument<String>("applicationId")
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$applicationId")
            val intent = Intent(Intent.ACTION_VIEW, uri).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            context.startActivity(intent)
            result.success(null)
        } catch (error: Exception) {
            result.error(error.javaClass.simpleName, error.message, null)
        }
    }

    private fun getPackageInfo(result: Result) {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)

        val dict = mapOf(
            "appName" to info.applicationInfo?.loadLabel(pm),
            "packageName" to info.packageName,
            "versionName" to info.versionName,
            "buildNumber" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else { @Suppress("DEPRECATION") info.versionCode.toLong() }
        )

        result.success(dict)
    }

    private fun cropImage(call: MethodCall, result: Result) {
        val left = call.argument<Double>("left")
        val top = call.argument<Double>("top")
        val right = call.argument<Double>("right")
        val bottom = call.argument<Double>("bottom")
        val sourcePath = call.argument<String>("sourcePath")
        val targetPath = call.argument<String>("targetPath")

        // The coordinates are unwrapped before the coroutine launches, so a missing one fails here
        // on the calling thread.
        val rect = RectF(left!!.toFloat(), top!!.toFloat(), right!!.toFloat(), bottom!!.toFloat())

        // The crop is saved as PNG, a lossless format for which Bitmap.compress ignores the
        // quality value 90. On success the reply is the requested targetPath, not outcome.path.
        GlobalScope.launch(Dispatchers.IO) {
            val outcome = CropProcessor(
                context,
                Uri.fromFile(File(sourcePath!!)),
                rect,
                Uri.fromFile(File(targetPath!!)),
                Bitmap.CompressFormat.PNG,
                90
            ).process()
            val error = outcome?.error
            Handler(Looper.getMainLooper()).post {
                if (outcome?.path != null) { result.success(targetPath) }
                else if (error != null) { result.error(error.javaClass.simpleName, error.message, null) }
            }
        }
    }

    private fun sendSms(call: MethodCall, result: Result) {
        val phone = call.argument<String>("phone")
        val message = call.argument<String>("message")
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // With a phone number the URI is "smsto:<number>". Without one, "sms:" opens the
                // composer with no recipient.
                data = Uri.parse(if (phone != null) "smsto:$phone" else "sms:")
                // The message goes in the sms_body extra; a null message puts a null extra.
                putExtra("sms_body", message)
            }
            context.startActivity(intent)
            result.success(null)
        } catch (error: Exception) {
            result.error(error.javaClass.simpleName, error.message, null)
        }
    }
}
