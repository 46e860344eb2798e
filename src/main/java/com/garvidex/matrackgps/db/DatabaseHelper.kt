/*
 * Keeps login state in the SQLite file matrack.db. The helper takes its Context from
 * HomeActivity.context, so HomeActivity must have been created before the first use. Each read
 * returns one column of the first row of login.
 */
package com.garvidex.matrackgps.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garvidex.matrackgps.activity.HomeActivity

/** The logged-in client and its authcode, one row of the login table, written at login. */
class DatabaseHelper : SQLiteOpenHelper(HomeActivity.context, "matrack.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE login (client TEXT, authcode TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getClient(): String = read("client")

    fun getAuthcode(): String = read("authcode")

    private fun read(column: String): String =
        readableDatabase.query("login", arrayOf(column), null, null, null, null, null).use {
            // An empty table or a null column both yield "", for example before any row is
            // inserted.
            if (it.moveToFirst()) it.getString(0) ?: "" else ""
        }
}
