// Stands in for Google Play services' advertising id, which the Robolectric device lacks: only what
// CommonPlugin uses.
package com.google.android.gms.ads.identifier

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.IOException
import java.util.UUID

object AdvertisingIdClient {
    class Info(private val id: String) {
        fun getId(): String = id
    }

    /** The device's id is a random UUID, made once and kept in the app's shared preferences. */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw IOException("Google Play services are not installed")
        }
        val preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE)
        val id = preferences.getString("id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
        return Info(id)
    }
}
