package dev.talrilor.sqlitenow.core

import android.content.Context
import java.io.File

// Android only: App context is needed to resolve database path
private lateinit var appContext: Context

/**
 * Call before resolveDatabasePath; calling again replaces the stored context.
 */
fun setupAndroidAppContext(context: Context) {
    appContext = context
}

/**
 * Android: Resolves database path to app's internal database directory.
 * Example: dbName="demo" -> "/data/user/0/<package>/databases/demo"
 */
fun resolveDatabasePath(dbName: String): String {
    // Throws UninitializedPropertyAccessException unless setupAndroidAppContext ran first.
    return appContext.getDatabasePath(dbName).absolutePath
}

/**
 * Android: Checks if a file exists using Java File API.
 * Works with paths returned by getDatabasePath() and other Android file APIs.
 */
fun validateFileExists(path: String): Boolean {
    return File(path).exists()
}
