// Stands in for Google Play services, which the Robolectric device lacks: only what CommonPlugin uses.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }

    /** SUCCESS when the device has the Play services package installed. */
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    fun showErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Boolean {
        AlertDialog.Builder(activity).setMessage("Google Play services are missing ($errorCode).").show()
        return true
    }
}
