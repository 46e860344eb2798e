/*
 * Adds an instafenceform fragment as the window content and publishes the activity and its
 * "DataStore" preferences through companion fields. DatabaseHelper reads those fields, so this
 * onCreate must run before they are used.
 */
package com.garvidex.matrackgps.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.garvidex.matrackgpslanguageselect.fragment.instafenceform

class HomeActivity : AppCompatActivity() {

    companion object {
        lateinit var context: Context
        lateinit var pref: SharedPreferences

        fun equalStrings(a: String, b: String): Boolean = a == b
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        // Only on a fresh start; after recreation the fragment manager restores the old fragment,
        // and adding one again would stack a second form.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(android.R.id.content, instafenceform()).commit()
    }
}
