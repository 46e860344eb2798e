/*
 * Opens HomeActivity at once and finishes, so Back from HomeActivity does not return here.
 */
package com.garvidex.matrackgps.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SplashScreen : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
