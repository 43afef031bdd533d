// Stands in for Google Play services, which the Robolectric device lacks: only what CommonPlugin uses.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
