/*
 * Lets the user pick a driver from a list cached in shared preferences and posts that driver to
 * the server as an instafence request. onCreateView sets English or Spanish labels from the
 * "language" preference, fills the spinner from the "drivers" JSON array or shows a re-login
 * dialog when there is none, and wires the submit button. Submit stores the driver, then
 * InstafenceApiCall checks the client and server URL and hands the request to the getInstafence
 * AsyncTask, which shows the server's message in an alert. driver_str carries the spinner choice
 * from the listener to the button.
 */
package com.garvidex.matrackgpslanguageselect.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.garvidex.matrackgps.CreatePostString
import com.garvidex.matrackgps.CustomHttpClient
import com.garvidex.matrackgps.R
import com.garvidex.matrackgps.activity.HomeActivity
import com.garvidex.matrackgps.activity.SplashScreen
import com.garvidex.matrackgps.db.DatabaseHelper
import com.garvidex.matrackgps.util.Util

import java.net.URLDecoder

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class instafenceform : Fragment() {

    companion object {
        private var TAG : String = "Instafence"
        var insta_title:  TextView? = null
        var driver_title: TextView? = null
        @SuppressLint("StaticFieldLeak")
        lateinit var submit: Button
        var context: Context? = null

    }
    lateinit var pref: SharedPreferences
    internal lateinit var dbHelper: DatabaseHelper
    lateinit var editor: SharedPreferences.Editor
    /**
     * Last driver picked in the spinner; stays "" until onItemSelected fires, and submit sends
     * whatever it holds.
     */
    var driver_str: String = ""
    /**
     * Written on the AsyncTask's background thread with the raw server reply.
     */
    internal var response: String? = ""
    internal var context: Context? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.instafenceform, container, false)
        context = getContext()
        dbHelper = DatabaseHelper()
        // Every setting this screen reads or writes ("curfile", "driver", "language", "drivers",
        // "currentServer") comes from this one "DataStore" preferences file.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        // Clear the previously chosen driver when this screen is opened anew
        val curfile = pref.getString("curfile", "")
        if (curfile == null || !HomeActivity.equalStrings(curfile, "instafenceform")) {
            editor.putString("driver","")
            editor.putString("curfile", "instafenceform")
        }
        editor.commit()
        insta_title = view.findViewById<View>(R.id.insta_title) as TextView
        driver_title = view.findViewById<View>(R.id.driver_title) as TextView
        submit = view.findViewById<View>(R.id.submit) as Button

        // A language value of "0" or a missing key picks the English string; any other stored
        // value, for example "1", picks the _esp variant. The same check repeats for every label,
        // toast and button below.
        insta_title!!.setText(if (pref.getString("language", "0") == "0") R.string.nav_instafence else R.string.nav_instafence_esp)
        driver_title!!.setText(if (pref.getString("language", "0") == "0") R.string.driver else R.string.driver_esp)
        submit.setText(if (pref.getString("language", "0") == "0") R.string.submit_insta else R.string.submit_insta_esp)

        val drivers = view.findViewById<View>(R.id.selectDriver_text) as Spinner
        drivers.setSelection(0)
        val json: String? = pref.getString("drivers", "")
        val arr: ArrayList<String>
        var driver_array: Array<String>? = null
        // The stored value must be a JSON array, and each element becomes spinner text through
        // toString, so ["Ann","Bob"] gives two items. Malformed JSON only prints a stack trace and
        // leaves driver_array null.
        if (json != null && json != "") {
            try {
                val jsonArray = JSONArray(json)
                arr = ArrayList()
                for (i in 0 until jsonArray.length())
                    arr.add(jsonArray.get(i).toString())
                driver_array = arr.toTypedArray()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // A missing key, bad JSON and an empty array all reach the dialog branch. That branch sets
        // no adapter, so driver_str stays "" and submit still sends an empty driver.
        if (driver_array != null && driver_array.isNotEmpty()) {
            val adapter = ArrayAdapter(this.context!!, R.layout.spinner_item, driver_array)
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
            drivers.adapter = adapter
            drivers.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                    driver_str = adapterView.getItemAtPosition(position).toString()
                    drivers.setSelection(position)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {}
            }
        }else{
            val dialogBuilder = AlertDialog.Builder(this.activity)
            dialogBuilder.create()
            dialogBuilder.setTitle(if (pref.getString("language", "0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
            dialogBuilder.setMessage(if (pref.getString("language", "0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)
            dialogBuilder.setNeutralButton(this.activity!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
        dialogBuilder.show()

        }
        editor.commit()

        // The chosen driver is saved to preferences before the request starts, so it is stored
        // even when the request never runs.
        submit.setOnClickListener({
            editor.putString("driver",driver_str)
            editor.commit()
            InstafenceApiCall(driver_str)
        })
        return view
    }

    private fun InstafenceApiCall(driver: String){
        // With no client from the database, nothing is sent and the only trace is a debug log
        // entry.
        if(dbHelper.getClient() != "") {
            val currentServer = pref.getString("currentServer","")
            // currentServer is checked against the R.array.url list. If it fails, a toast is shown
            // and SplashScreen starts with the task cleared, leaving this screen.
            if(Util.isValidUrl(currentServer,this.resources.getStringArray(R.array.url))){
                // The request path differs by language: English uses instafencereport_url and
                // Spanish uses instafence_url_esp, both appended to the server base.
                val url = if(pref.getString("language", "0") == "0") currentServer + getString(R.string.instafencereport_url) else currentServer + getString(R.string.instafence_url_esp)
                val list = ArrayList<Pair<String, String>>()
                list.add(Pair("operation", "addInstafence"))
                list.add(Pair("driver", driver))
                list.add(Pair("authcode", dbHelper.getAuthcode()))
                // The three pairs are encoded by CreatePostString and sent as a single form field
                // named payload.
                val data = "payload=" + CreatePostString.createPostString(list)
                // url and data arrive in doInBackground as params[0] and params[1], in that order.
                getInstafence().execute(url, data)
            } else {
                Toast.makeText(context, if (pref.getString("language", "0") == "0") R.string.server_connection_issue else R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show()
                val intent = Intent(context, SplashScreen::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

        }else{
            Log.d(TAG, "Input values not inserted properly in Instafence")
        }
    }

    /**
     * Also acts as the progress dialog's cancel listener, so dismissing the spinner by back press
     * cancels the request.
     */
    inner class getInstafence() : AsyncTask<String, Void, String>(), DialogInterface.OnCancelListener {
        lateinit var progress: ProgressDialog

        override fun onPreExecute() {
            super.onPreExecute()
            // Null title and message, indeterminate and cancelable, with this task as the cancel
            // listener.
            progress = ProgressDialog.show(context, null, null, true, true, this)
        }

        /**
         * Returns the trimmed reply, or null when the post throws for any reason.
         */
        override fun doInBackground(vararg params: String): String? {
            var result: String? = null
            try {
                response = CustomHttpClient.executeHttpPost(
                        params[0],
                        params[1]
                )
                result = response!!.trim()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * A null or empty result closes the spinner without telling the user anything. Reply text
         * that is not JSON returns after a stack trace.
         */
        override fun onPostExecute(result: String?) {
            progress.dismiss()
            if(result != null && result != "") {
                val jObject = try { JSONObject(result) } catch (e: JSONException) { e.printStackTrace(); return }
                // Built on HomeActivity's static context and language preference rather than this
                // fragment's.
                val alertDialog = android.support.v7.app.AlertDialog.Builder(HomeActivity.context).create()
                // The reply's "message" field is URL-decoded as UTF-8, so "Fence+added%21"
                // displays as "Fence added!".
                alertDialog.setMessage(URLDecoder.decode(jObject.getString("message"),"UTF-8"))
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,HomeActivity.context.resources.getString(if (HomeActivity.pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        })
                alertDialog.show()
            }
        }

        override fun onCancel(dialog: DialogInterface){
            // Passing true lets the running HTTP post be interrupted. After a cancel, AsyncTask
            // skips onPostExecute, so no message alert appears.
            this.cancel(true)
        }
    }
}
