package plugin.common

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommonPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host()

    private fun file(name: String) = File(app.cacheDir, name)

    /** Writes a w by h image whose pixel (x, y) has colour(x, y). */
    private fun image(name: String, w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
                      colour: (Int, Int) -> Int): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) bitmap.setPixel(x, y, colour(x, y))
        return file(name).apply { outputStream().use { bitmap.compress(format, 100, it) } }
    }

    @Test
    fun getDeviceInfo() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        host.send("getDeviceInfo")
        val info = host.reply as Map<*, *>
        assertEquals("device-1", info["deviceId"])
        assertEquals(35, info["androidSdkInt"])
        assertNotNull(info["webViewUserAgent"])
    }

    @Test
    fun getPackageInfo() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "1.2"
            longVersionCode = 7
        }
        assertEquals("success: {appName=org.robolectric.default, packageName=org.robolectric.default, versionName=1.2, buildNumber=7}",
            host.send("getPackageInfo"))
    }

    @Test
    fun gotoAppStore() {
        assertEquals("success: null", host.send("gotoAppStore", mapOf("applicationId" to "com.example")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example", intent.dataString)
    }

    @Test
    fun sendSms() {
        assertEquals("success: null", host.send("sendSms", mapOf("phone" to "555", "message" to "hi")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("smsto:555", intent.dataString)
        assertEquals("hi", intent.getStringExtra("sms_body"))
        host.send("sendSms", mapOf("message" to "hi"))
        assertEquals("sms:", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun extractAudioFromVideo() {
        val video = file("video.mp4").path
        val samples = byteArrayOf(1, 2, 3, 4, 5)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 8, 8), byteArrayOf(9))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), samples)
        assertTrue(host.send("extractAudioFromVideo", mapOf("inputFilePath" to video)).startsWith("success: ${app.cacheDir.path}/"))
        val audio = File(host.reply as String)
        assertTrue(audio.name.endsWith(".m4a"))
        assertArrayEquals(samples, audio.readBytes())

        assertEquals("error: -1 Argument invalid", host.send("extractAudioFromVideo"))
        val silent = file("silent.mp4").path
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 8, 8), byteArrayOf(9))
        assertEquals("error: -1 Not found audio track", host.send("extractAudioFromVideo", mapOf("inputFilePath" to silent)))
    }

    @Test
    fun addImageWatermark() {
        val src = image("src.png", 100, 80) { _, _ -> Color.RED }
        val mark = image("mark.png", 20, 10) { _, _ -> Color.BLUE }
        val target = file("marked.png")
        val args = mapOf("srcPath" to src.path, "watermarkPath" to mark.path, "ratio" to 0.4, "location" to "bottomRight",
            "offset" to 5, "targetPath" to target.path)
        assertEquals("success: 0", host.send("addImageWatermark", args))
        // The mark is 40 by 20 pixels, 5 in from the right and bottom edges: x 55..94, y 55..74.
        val marked = BitmapFactory.decodeFile(target.path)
        assertEquals(100, marked.width)
        for ((x, y) in listOf(55 to 55, 94 to 74)) assertEquals(Color.BLUE, marked.getPixel(x, y))
        for ((x, y) in listOf(54 to 60, 95 to 60, 60 to 54, 60 to 75)) assertEquals(Color.RED, marked.getPixel(x, y))

        assertEquals("error: IllegalArgumentException Unknown location middle",
            host.send("addImageWatermark", args + ("location" to "middle")))
    }

    private fun crop(source: File, left: Double, top: Double, right: Double, bottom: Double): String =
        host.send("cropImage", mapOf("left" to left, "top" to top, "right" to right, "bottom" to bottom,
            "sourcePath" to source.path, "targetPath" to file("crop.png").path))

    @Test
    fun cropImage() {
        val source = image("source.png", 100, 80) { x, y -> Color.rgb(x, y, 0) }
        assertEquals("success: ${file("crop.png").path}", crop(source, 10.0, 20.0, 40.0, 60.0))
        val cropped = BitmapFactory.decodeFile(file("crop.png").path)
        assertEquals(30, cropped.width)
        assertEquals(40, cropped.height)
        for (x in 0 until 30) for (y in 0 until 40) assertEquals(Color.rgb(x + 10, y + 20, 0), cropped.getPixel(x, y))

        assertTrue(crop(source, 50.0, 50.0, 120.0, 70.0).startsWith("error: IllegalArgumentException"))
    }

    @Test
    fun cropImageTurnsByExifOrientation() {
        // Stored 100 by 60, shown upright as 60 by 100: the rect's bottom lies below the stored height.
        val source = image("turned.jpg", 100, 60, Bitmap.CompressFormat.JPEG) { _, _ -> Color.GRAY }
        ExifInterface(source.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        assertTrue(crop(source, 0.0, 0.0, 50.0, 90.0).startsWith("success:"))
        val cropped = BitmapFactory.decodeFile(file("crop.png").path)
        assertEquals(50, cropped.width)
        assertEquals(90, cropped.height)
    }

    @Test
    fun saveAlbum() {
        val photo = file("photo.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        assertTrue(host.send("saveAlbum", mapOf("albumName" to "Trips", "filePath" to photo.path)).startsWith("success: content://media/"))
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/Trips", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("photo.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(byteArrayOf(7, 8, 9), app.contentResolver.openInputStream(Uri.parse(host.reply as String))!!.readBytes())

        assertTrue(host.send("saveAlbum", mapOf("albumName" to "Trips", "filePath" to file("none.png").path))
            .startsWith("error: FileNotFoundException"))
    }

    @Test
    fun isGooglePlayServicesAvailable() {
        assertEquals("success: false", host.send("isGooglePlayServicesAvailable"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("success: false", host.send("isGooglePlayServicesAvailable", mapOf("showDialog" to true)))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        installPlayServices()
        assertEquals("success: true", host.send("isGooglePlayServicesAvailable"))
    }

    @Test
    fun getAdvertisingId() {
        assertTrue(host.send("getAdvertisingId").startsWith("error: IOException"))
        installPlayServices()
        assertTrue(host.send("getAdvertisingId").matches(Regex("success: [0-9a-f-]{36}")))
    }
}
