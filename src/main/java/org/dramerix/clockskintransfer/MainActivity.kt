/*
 * Keeps the skin transfer web server running exactly while this screen exists: it is started in
 * onCreate and stopped in onDestroy. Before starting it, onCreate asks for storage write
 * permission and probes the device. It checks whether the home app's label contains "universal"
 * (case-insensitive) and whether any receiver answers the changeface broadcast. Both flags and
 * port 8080 go to ClockSkinServer, and the screen then shows the URL built from the device's
 * address.
 */
package org.dramerix.clockskintransfer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import java.net.Inet4Address
import java.net.NetworkInterface

// The launcher screen: runs ClockSkinServer while it is open and shows where to browse
class MainActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate and read in onDestroy, so onDestroy relies on onCreate having run.
     */
    private lateinit var server : ClockSkinServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(permission), 0)

        val home = packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        // If no home activity resolves, home is null and the flag falls back to false.
        val universalLauncher = home?.loadLabel(packageManager)?.contains("universal", true) ?: false
        // True as soon as one receiver is registered for this action.
        val selectEnabled = packageManager.queryBroadcastReceivers(Intent("com.android.watchengine.changeface"), 0).isNotEmpty()

        server = ClockSkinServer(this, universalLauncher, selectEnabled, 8080)
        server.start()

        // Takes the first IPv4 address that is not loopback, across all interfaces in enumeration
        // order.
        val address = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        findViewById<TextView>(ResourceIds.Id.status)!!.text = "http://$address:8080/"
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }
}
