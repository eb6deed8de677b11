package com.ixredex.remotecamera.activities

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import b.d.a.l.e

/**
 * Asks for runtime permissions by id (2 storage, 3 camera, 4 audio) and hands the answer to a
 * callback.
 */
open class BaseActivity : AppCompatActivity() {
    var useDynamicTheme = true
    private var isAskingPermissions = false
    private var actionOnPermission: ((granted: Boolean) -> Unit)? = null
    private val PERMISSION_REQUEST = 100

    /** Calls back at once when the permission is already granted, else after the user answers. */
    fun handlePermission(permissionId: Int, callback: (granted: Boolean) -> Unit) {
        actionOnPermission = null
        if (e.E(this, permissionId)) {
            callback(true)
        } else {
            isAskingPermissions = true
            actionOnPermission = callback
            ActivityCompat.requestPermissions(this, arrayOf(e.permissionName(permissionId)), PERMISSION_REQUEST)
        }
    }

    fun isAskingPermissions() = isAskingPermissions

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        isAskingPermissions = false
        if (requestCode == PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            actionOnPermission?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }
}
