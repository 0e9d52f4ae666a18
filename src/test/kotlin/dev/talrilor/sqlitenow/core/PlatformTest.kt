/*
 * Checks that resolveDatabasePath, once the app context is set, points into the app's databases
 * folder. It also checks that the file exists only after the driver has opened the path and
 * written to it.
 */
package dev.talrilor.sqlitenow.core

import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @Test
    fun databasePathLiesInTheAppsDatabasesFolderAndExistsOnceOpened() {
        val context = RuntimeEnvironment.getApplication()
        setupAndroidAppContext(context)

        val path = resolveDatabasePath("demo")

        assertEquals(File(context.dataDir, "databases/demo").absolutePath, path)
        // Nothing has opened the path yet, so no file is there.
        assertFalse(validateFileExists(path))
        AndroidSQLiteDriver().open(path).use { it.execSQL("CREATE TABLE t(x)") }
        assertTrue(validateFileExists(path))
    }
}
