/*
 * Runs each DefaultOversqliteClient against a fresh SyncServerStub under Robolectric. Each device
 * gets its own database with a note table, an HttpClient whose requests carry its source id, and a
 * client bootstrapped before use. A MockEngine takes the place of CIO when a test needs a fixed
 * HTTP answer. Every server, connection and client goes into opened and is closed in reverse order
 * after each test. Worked counts rely on writeAndUpload logging five changes, so the server's ids
 * run from 1 to 5.
 */
package dev.talrilor.sqlitenow.oversqlite

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.AndroidSQLiteDriver
import dev.talrilor.sqlitenow.core.SafeSQLiteConnection
import dev.talrilor.sqlitenow.core.resolveDatabasePath
import dev.talrilor.sqlitenow.core.setupAndroidAppContext
import dev.talrilor.sqlitenow.stubs.SyncServerStub
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OversqliteClientTest {
    private lateinit var server: SyncServerStub
    private val opened = mutableListOf<AutoCloseable>()

    /**
     * Writes go through the raw connection, so they pass through the triggers exactly as app
     * writes would.
     */
    private class Device(val conn: SQLiteConnection, val client: DefaultOversqliteClient) {
        fun exec(sql: String, vararg args: Any) {
            conn.prepare(sql).use { st ->
                args.forEachIndexed { i, arg ->
                    if (arg is Long) st.bindLong(i + 1, arg) else st.bindText(i + 1, arg.toString())
                }
                st.step()
            }
        }

        /** Each row's columns joined with "|". */
        fun rows(sql: String): List<String> = conn.prepare(sql).use { st ->
            buildList {
                // Every column is read as text, so integers show as digits.
                while (st.step()) add((0 until st.getColumnCount()).joinToString("|") { st.getText(it) })
            }
        }
    }

    @Before
    fun setUp() {
        setupAndroidAppContext(RuntimeEnvironment.getApplication())
        server = SyncServerStub().also { opened += it }
    }

    @After
    fun tearDown() = opened.asReversed().forEach { it.close() }

    private suspend fun device(
        name: String,
        sourceId: String = name,
        engine: HttpClientEngine = CIO.create(),
    ): Device {
        val conn = AndroidSQLiteDriver().open(resolveDatabasePath(name)).also { opened += it }
        // The table must exist before bootstrap, which looks up its primary key.
        conn.prepare("CREATE TABLE note(id TEXT PRIMARY KEY, title TEXT, stars INTEGER)").use { it.step() }
        val http = HttpClient(engine) {
            install(ContentNegotiation) { json() }
            defaultRequest {
                url(server.baseUrl)
                header("X-Source-Id", sourceId)
            }
        }.also { opened += it }
        val client = DefaultOversqliteClient(SafeSQLiteConnection(conn), OversqliteConfig(listOf("note")), http)
        // Bootstrapping inside the factory puts the triggers in place before any test writes.
        client.bootstrap(sourceId)
        return Device(conn, client)
    }

    /** Three inserts, then an update of n1 and a delete of n2, each round uploaded. */
    private suspend fun Device.writeAndUpload(): List<UploadSummary> {
        exec("INSERT INTO note VALUES (?, ?, ?)", "n1", "first", 1L)
        exec("INSERT INTO note VALUES (?, ?, ?)", "n2", "second", 2L)
        exec("INSERT INTO note VALUES (?, ?, ?)", "n3", "third", 3L)
        val first = client.uploadOnce()
        exec("UPDATE note SET title = ? WHERE id = ?", "first, edited", "n1")
        exec("DELETE FROM note WHERE id = ?", "n2")
        return listOf(first, client.uploadOnce())
    }

    @Test
    fun uploadSendsInsertsUpdatesAndDeletesAndRecordsTheServersVersions() = runTest {
        val a = device("a")

        val summaries = a.writeAndUpload()

        assertEquals(UploadSummary(3, 3, 0, 0, setOf("note")), summaries[0])
        assertEquals(UploadSummary(2, 2, 0, 0, setOf("note")), summaries[1])
        // n1 moved from version 1 to 2 with its update, n2 reached version 2 and is marked
        // deleted, and n3 stays at 1.
        assertEquals(
            listOf("note|n1|2|0", "note|n2|2|1", "note|n3|1|0"),
            a.rows("SELECT * FROM _sync_row_meta ORDER BY pk_uuid"),
        )
        assertEquals(emptyList<String>(), a.rows("SELECT * FROM _sync_pending"))
        // Five changes were sent, so next_change_id is 5 + 1.
        assertEquals(listOf("6"), a.rows("SELECT next_change_id FROM _sync_client_info"))
    }

    @Test
    fun downloadAppliesAnotherSourcesChangesWithoutRecordingThem() = runTest {
        device("a").writeAndUpload()
        val b = device("b")

        val result = b.client.downloadOnce(limit = 100)

        // All five logged changes are applied and the cursor ends at 5. n2's insert and delete
        // both count, which leaves only n1 and n3.
        assertEquals(SyncDownloader.DownloadResult(5, 5), result)
        assertEquals(listOf("n1|first, edited|1", "n3|third|3"), b.rows("SELECT * FROM note ORDER BY id"))
        assertEquals(listOf("5"), b.rows("SELECT last_server_seq_seen FROM _sync_client_info"))
        // The client wrote these rows with apply_mode 1, so the triggers queued nothing.
        assertEquals(emptyList<String>(), b.rows("SELECT * FROM _sync_pending"))
        // A second call finds nothing after 5, so it applies nothing and keeps the cursor.
        assertEquals(SyncDownloader.DownloadResult(0, 5), b.client.downloadOnce(limit = 100))
    }

    @Test
    fun hydrateDownloadsEveryPageAndClearsTheWindow() = runTest {
        device("a").writeAndUpload()
        val c = device("c")

        // limit = 1 forces five pages, one change each.
        val result = c.client.hydrate(limit = 1)

        assertEquals(SyncDownloader.DownloadResult(5, 5), result)
        assertEquals(listOf("n1|first, edited|1", "n3|third|3"), c.rows("SELECT * FROM note ORDER BY id"))
        // The cursor reaches 5, and the window is cleared back to 0 after the last page.
        assertEquals(listOf("5|0"), c.rows("SELECT last_server_seq_seen, current_window_until FROM _sync_client_info"))
    }

    @Test
    fun triggersRecordInsertsUpdatesAndDeletesByWhatTheServerKnows() = runTest {
        val a = device("a")
        a.exec("INSERT INTO note VALUES (?, ?, ?)", "new", "x", 1L)
        a.exec("INSERT INTO note VALUES (?, ?, ?)", "gone", "y", 1L)
        // gone never reached the server, so its delete only drops its pending INSERT and no DELETE
        // is queued.
        a.exec("DELETE FROM note WHERE id = ?", "gone")
        assertEquals(listOf("note|new|INSERT"), a.rows("SELECT * FROM _sync_pending"))

        a.client.uploadOnce()
        a.exec("UPDATE note SET stars = ? WHERE id = ?", 2L, "new")
        // After the upload, new has row meta, so the update is recorded as UPDATE.
        assertEquals(listOf("note|new|UPDATE"), a.rows("SELECT * FROM _sync_pending"))
        a.exec("DELETE FROM note WHERE id = ?", "new")
        assertEquals(listOf("note|new|DELETE"), a.rows("SELECT * FROM _sync_pending"))
    }

    @Test
    fun nothingPendingSendsNoRequest() = runTest {
        // Any request would fail with 500, so a zero summary shows that none was sent.
        val engine = MockEngine { respond("", HttpStatusCode.InternalServerError) }
        val a = device("a", engine = engine)

        assertEquals(UploadSummary(0, 0, 0, 0, emptySet()), a.client.uploadOnce())
        assertTrue(engine.requestHistory.isEmpty())
    }

    @Test
    fun aConflictStaysPendingOnTheServersVersionAndTheNextUploadApplies() = runTest {
        val a = device("a")
        a.exec("INSERT INTO note VALUES (?, ?, ?)", "n1", "first", 1L)
        a.client.uploadOnce()
        val b = device("b")
        b.client.downloadOnce(limit = 100)
        // a's change moves n1 to version 2 on the server while b's meta still says 1.
        a.exec("UPDATE note SET stars = ? WHERE id = ?", 5L, "n1")
        a.client.uploadOnce()
        b.exec("UPDATE note SET title = ? WHERE id = ?", "from b", "n1")

        // b's update is based on version 1, so the server reports a conflict. The entry stays
        // pending and its meta moves to 2.
        assertEquals(UploadSummary(1, 0, 1, 0, setOf("note")), b.client.uploadOnce())
        assertEquals(listOf("note|n1|UPDATE"), b.rows("SELECT * FROM _sync_pending"))
        assertEquals(listOf("2"), b.rows("SELECT server_version FROM _sync_row_meta"))

        // Resent on version 2, the change applies.
        assertEquals(UploadSummary(1, 1, 0, 0, setOf("note")), b.client.uploadOnce())
        assertEquals(emptyList<String>(), b.rows("SELECT * FROM _sync_pending"))
        a.client.downloadOnce(limit = 100)
        // stars is back to 1: b sent its whole row, and b never received a's stars = 5.
        assertEquals(listOf("n1|from b|1"), a.rows("SELECT * FROM note"))
    }

    @Test
    fun anHttpFailureThrowsWithTheBodyAndKeepsThePendingRows() = runTest {
        val a = device("a", engine = MockEngine { respond("server down", HttpStatusCode.InternalServerError) })
        a.exec("INSERT INTO note VALUES (?, ?, ?)", "n1", "first", 1L)

        // The test expects uploadOnce to rethrow the HTTP failure as UploadHttpException carrying
        // the status and body.
        val error = runCatching { a.client.uploadOnce() }.exceptionOrNull() as UploadHttpException

        assertEquals(HttpStatusCode.InternalServerError, error.status)
        assertEquals("server down", error.body)
        assertEquals(listOf("note|n1|INSERT"), a.rows("SELECT * FROM _sync_pending"))
        // Finalize never ran, so next_change_id was not advanced.
        assertEquals(listOf("1"), a.rows("SELECT next_change_id FROM _sync_client_info"))
    }

    @Test
    fun aSourcesOwnChangesAreSkippedOnDownloadUnlessIncludeSelf() = runTest {
        device("a").writeAndUpload()
        // A second database shares source id "a", so every logged change counts as its own.
        val restored = device("a-restored", sourceId = "a")

        // All five changes are skipped as the device's own, yet the cursor still moves to 5.
        assertEquals(SyncDownloader.DownloadResult(0, 5), restored.client.downloadOnce(limit = 100))
        assertEquals(emptyList<String>(), restored.rows("SELECT * FROM note"))

        // hydrate starts again from after 0, and includeSelf lets the device's own changes
        // through.
        assertEquals(5, restored.client.hydrate(limit = 100, includeSelf = true).applied)
        assertEquals(listOf("n1|first, edited|1", "n3|third|3"), restored.rows("SELECT * FROM note ORDER BY id"))
    }
}
