/*
 * Runs three devices against a SyncServerStub under Robolectric. Phone and tablet each open their
 * own database with a task table and a client whose requests carry their source id. The phone
 * writes and uploads twice, the tablet downloads one page, and a laptop opened later hydrates from
 * the server's whole log. Each client is bootstrapped before any local write, so its triggers are
 * already in place to record the phone's changes. At the end all three tables are printed.
 */
package dev.talrilor.sqlitenow.examples

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.sqlite.execSQL
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import dev.talrilor.sqlitenow.core.resolveDatabasePath
import dev.talrilor.sqlitenow.core.setupAndroidAppContext
import dev.talrilor.sqlitenow.oversqlite.DefaultOversqliteClient
import dev.talrilor.sqlitenow.oversqlite.OversqliteConfig
import dev.talrilor.sqlitenow.stubs.SyncServerStub
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Two apps' databases kept in step through the sync server's stand-in, and a third hydrated from
 * it. Run with: mvn -B test -Dtest=SyncExample
 */
@RunWith(RobolectricTestRunner::class)
class SyncExample {
    @Test
    fun run() = runBlocking {
        setupAndroidAppContext(RuntimeEnvironment.getApplication())
        SyncServerStub().use { server ->
            fun open(name: String, sourceId: String): Pair<SQLiteConnection, DefaultOversqliteClient> {
                // resolveDatabasePath relies on the app context set above. The task table must
                // exist before bootstrap, because bootstrap looks up its primary-key column to
                // build the triggers.
                val conn = AndroidSQLiteDriver().open(resolveDatabasePath(name))
                conn.execSQL("CREATE TABLE IF NOT EXISTS task(id TEXT PRIMARY KEY, title TEXT, done INTEGER)")
                val http = HttpClient(CIO) {
                    install(ContentNegotiation) { json() }
                    defaultRequest {
                        url(server.baseUrl)
                        // Every request carries this device's source id, the same id that is later
                        // given to bootstrap.
                        header("X-Source-Id", sourceId)
                    }
                }
                return conn to DefaultOversqliteClient(SafeSQLiteConnection(conn), OversqliteConfig(listOf("task")), http)
            }
            fun show(name: String, conn: SQLiteConnection) = conn.prepare("SELECT id, title, done FROM task ORDER BY id").use { st ->
                println("$name holds:")
                while (st.step()) println("  ${st.getText(0)} | ${st.getText(1)} | ${st.getLong(2)}")
            }

            val (phoneDb, phone) = open("phone.db", "phone")
            val (tabletDb, tablet) = open("tablet.db", "tablet")
            phone.bootstrap("phone")
            tablet.bootstrap("tablet")

            fun write(sql: String, vararg args: Any) = phoneDb.prepare(sql).use { st ->
                args.forEachIndexed { i, arg -> if (arg is Int) st.bindLong(i + 1, arg.toLong()) else st.bindText(i + 1, "$arg") }
                st.step()
            }
            write("INSERT INTO task VALUES (?, ?, ?)", "t1", "buy milk", 0)
            write("INSERT INTO task VALUES (?, ?, ?)", "t2", "call home", 0)
            write("INSERT INTO task VALUES (?, ?, ?)", "t3", "water plants", 0)
            // t1 has no row meta yet, so its UPDATE trigger records INSERT again. The first upload
            // therefore sends three inserts, with t1 carrying done = 1.
            write("UPDATE task SET done = ? WHERE id = ?", 1, "t1")
            println("phone uploadOnce -> ${phone.uploadOnce()}")
            // After the first upload t2 has row meta, so this delete is recorded as DELETE and the
            // second upload sends that single change.
            write("DELETE FROM task WHERE id = ?", "t2")
            println("phone uploadOnce -> ${phone.uploadOnce()}")
            // The tablet applies the phone's changes with its own triggers muted, so nothing lands
            // in its _sync_pending.
            println("tablet downloadOnce -> ${tablet.downloadOnce(limit = 100)}")

            val (laptopDb, laptop) = open("laptop.db", "laptop")
            laptop.bootstrap("laptop")
            // A page size of 2 makes hydrate loop over several pages from the start of the log.
            // The printed result counts the changes applied across all pages.
            println("laptop hydrate(limit = 2) -> ${laptop.hydrate(limit = 2)}")

            show("phone", phoneDb)
            show("tablet", tabletDb)
            show("laptop", laptopDb)
            listOf(phoneDb, tabletDb, laptopDb).forEach { it.close() }
        }
    }
}
