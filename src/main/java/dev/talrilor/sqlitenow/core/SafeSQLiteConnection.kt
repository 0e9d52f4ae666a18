/*
 * Wraps one SQLiteConnection and passes prepare and execSQL straight through; the caller owns and
 * closes each prepared statement.
 */
package dev.talrilor.sqlitenow.core

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

/**
 * The app's open database connection, as the library uses it: statements are prepared here and
 * closed by the caller.
 */
class SafeSQLiteConnection(
    private val connection: SQLiteConnection,
) {
    fun prepare(sql: String): SQLiteStatement = connection.prepare(sql)

    fun execSQL(sql: String) {
        connection.execSQL(sql)
    }
}
