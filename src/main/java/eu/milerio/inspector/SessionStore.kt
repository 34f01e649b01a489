/*
 * Persists finished scans, reader presets, benchmark reports and local projects in one SQLite
 * database, storing scans, presets and benchmarks as JSON text keyed by id or name. Each save
 * method checks its input and writes with replace or insert. Scans, presets and benchmarks are
 * then trimmed to their newest rows by rowid (50, 30 and 10). Projects are capped at 30 before the
 * insert instead. The read methods return rows within those same caps, and deleteAll clears every
 * table.
 */
package eu.milerio.inspector

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Schema version 3; onUpgrade accepts only databases at version 1 or 2.
 */
class SessionStore(context: Context) : SQLiteOpenHelper(context, "inspector.sqlite", null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        // Only onCreate makes the scans table; upgrades keep the existing scans table and its
        // rows.
        db.execSQL("CREATE TABLE scans(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        createTools(db)
        createProjects(db)
    }
    /**
     * IF NOT EXISTS lets onUpgrade rerun this on an older database without failing on tables that
     * are already there.
     */
    private fun createTools(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS presets(name TEXT PRIMARY KEY, payload TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS benchmarks(id TEXT PRIMARY KEY, payload TEXT NOT NULL)")
    }
    private fun createProjects(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS projects(id TEXT PRIMARY KEY,name TEXT NOT NULL,notes TEXT NOT NULL,createdAt INTEGER NOT NULL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any other version pair fails the require with IllegalArgumentException, so opening
        // aborts instead of migrating; for example, 2 to 3 only adds the missing tables.
        require(oldVersion in 1 until 3 && newVersion == 3); createTools(db); createProjects(db)
    }
    fun save(scan: Snapshot) {
        // Only stopped or interrupted snapshots with an end time and at most 10000 tags are
        // stored; anything else throws before the database is touched.
        require(scan.status in setOf("stopped", "interrupted") && scan.endedAt != null && scan.tags.size <= 10000)
        // Encoding runs before the transaction starts, so a serialization failure leaves the table
        // unchanged.
        val payload = SnapshotJson.encode(scan).toString()
        writableDatabase.beginTransaction()
        try {
            val values = ContentValues().apply { put("id", scan.id); put("payload", payload) }
            // CONFLICT_REPLACE deletes the old row with the same id and inserts a new one with a
            // fresh rowid, so a resaved scan counts as newest for pruning.
            check(writableDatabase.insertWithOnConflict("scans", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
            // Keeps the 50 highest rowids; because this shares the transaction with the insert,
            // the 51st save drops the oldest scan atomically.
            writableDatabase.execSQL("DELETE FROM scans WHERE rowid NOT IN (SELECT rowid FROM scans ORDER BY rowid DESC LIMIT 50)")
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }
    /**
     * Same cap and order as the pruning, newest first; one payload that fails to decode throws and
     * fails the whole load.
     */
    fun load(): List<Snapshot> = readableDatabase.rawQuery("SELECT id,payload FROM scans ORDER BY rowid DESC LIMIT 50", null)
        .use { c -> generateSequence { if (c.moveToNext()) SnapshotJson.decode(c.getString(0), JSONObject(c.getString(1))) else null }.toList() }
    fun deleteScan(id: String) { writableDatabase.delete("scans", "id=?", arrayOf(id)) }
    fun deletePreset(name: String) { writableDatabase.delete("presets", "name=?", arrayOf(name)) }
    fun savePreset(preset: ReaderPreset) {
        // The name must have 1 to 80 characters and not be all whitespace; it is the primary key,
        // so saving under an existing name overwrites that preset.
        require(preset.name.isNotBlank() && preset.name.length <= 80)
        val json = JSONObject().put("simulated", preset.simulated).put("powerDbm", preset.powerDbm)
            .put("readerId", preset.readerId).put("region", preset.region)
            .put("powerId", preset.configuration.powerId).put("modeId", preset.configuration.modeId)
            .put("session", preset.configuration.session)
        val values = ContentValues().apply {
            put("name", preset.name); put("payload", json.toString())
        }
        check(writableDatabase.insertWithOnConflict("presets", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
        // Keeps the 30 most recently written presets; this step and the insert are not wrapped in
        // a transaction.
        writableDatabase.execSQL("DELETE FROM presets WHERE rowid NOT IN (SELECT rowid FROM presets ORDER BY rowid DESC LIMIT 30)")
    }
    /**
     * Sorted by name, not by the rowid order that pruning uses.
     */
    fun presets(): List<ReaderPreset> = readableDatabase
        .rawQuery("SELECT name,payload FROM presets ORDER BY name", null).use { c ->
            generateSequence {
                if (!c.moveToNext()) return@generateSequence null
                val j = JSONObject(c.getString(1))
                // A missing simulated flag reads as true, and a missing or JSON-null powerDbm
                // reads as null; any other missing key throws JSONException.
                ReaderPreset(
                    c.getString(0), j.getString("readerId"), j.getString("region"),
                    Configuration(j.getInt("powerId"), j.getString("modeId"), j.getString("session")),
                    j.optBoolean("simulated", true), j.takeUnless { it.isNull("powerDbm") }?.getDouble("powerDbm")
                )
            }.toList()
        }
    fun saveProject(project: LocalProject) {
        project.validate()
        // The limit check relies on projects(), which returns at most 30 rows ordered by
        // createdAt.
        val existing = projects()
        // Updating an existing project is always allowed; new ones are capped at 30.
        require(existing.any { it.id == project.id } || existing.size < 30) { "project_limit" }
        val values = ContentValues().apply {
            put("id", project.id); put("name", project.name); put("notes", project.notes)
            put("createdAt", project.createdAt)
        }
        // Replace by id is what makes the update path overwrite the existing row.
        check(writableDatabase.insertWithOnConflict("projects", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }
    fun projects(): List<LocalProject> = readableDatabase.rawQuery("SELECT id,name,notes,createdAt FROM projects ORDER BY createdAt DESC LIMIT 30", null).use { c ->
        generateSequence { if (c.moveToNext()) LocalProject(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)) else null }.toList()
    }
    fun deleteProject(id: String) { writableDatabase.delete("projects", "id=?", arrayOf(id)) }

    fun saveBenchmark(
        runs: List<BenchmarkRun>, status: String, conditions: String, project: String
    ) {
        require(status in setOf("completed", "interrupted"))
        // The free-text fields are cut to 1000 and 120 characters; recordedAt is the device clock
        // at save time, and benchmarks() reads it back.
        val report = JSONObject().put("schemaVersion", 1).put("product", "TAGQIRO").put("simulated", true)
            .put("status", status).put("conditions", conditions.take(1_000)).put("project", project.take(120))
            .put("recordedAt", System.currentTimeMillis())
        val array = JSONArray()
        runs.forEach { run ->
            val j = JSONObject().put("powerId", run.configuration.powerId).put("modeId", run.configuration.modeId)
                .put("session", run.configuration.session).put("status", run.status)
                .put("warmupMs", run.warmupMs).put("targetEpc", run.targetEpc).put("repetition", run.repetition)
                .put("elapsedMs", run.elapsedMs).put("reads", run.reads)
                .put("unique", run.unique).put("meanRssi", run.meanRssi).put("firstReadMs", run.firstReadMs)
                .put("rawTruncated", run.rawTruncated)
            // Semantics is stored by enum constant name.
            val raw = JSONArray(); run.raw.forEach { observation ->
                raw.put(JSONObject().put("epc", observation.epc).put("rssi", observation.rssi)
                    .put("count", observation.count).put("antenna", observation.antenna)
                    .put("time", observation.time).put("semantics", observation.semantics.name))
            }
            array.put(j.put("raw", raw))
        }; report.put("runs", array)
        val values = ContentValues().apply {
            // A random id means every call adds a new row and never replaces one.
            put("id", UUID.randomUUID().toString()); put("payload", report.toString())
        }
        // insertOrThrow raises SQLException on failure instead of returning -1.
        writableDatabase.insertOrThrow("benchmarks", null, values)
        // Keeps only the 10 newest reports.
        writableDatabase.execSQL(
            "DELETE FROM benchmarks WHERE rowid NOT IN " +
                "(SELECT rowid FROM benchmarks ORDER BY rowid DESC LIMIT 10)"
        )
    }
    fun benchmarks(): List<BenchmarkArchive> = readableDatabase.rawQuery(
        "SELECT payload FROM benchmarks ORDER BY rowid DESC LIMIT 10", null
    ).use { c -> generateSequence {
        if (c.moveToNext()) {
            // Only recordedAt and status are parsed; the full JSON text is passed through
            // unchanged.
            val p = c.getString(0); val j = JSONObject(p); BenchmarkArchive(j.getLong("recordedAt"), j.getString("status"), p)
        } else null
    }.toList() }
    fun deleteAll() {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("scans", null, null)
            writableDatabase.delete("presets", null, null)
            writableDatabase.delete("benchmarks", null, null)
            writableDatabase.delete("projects", null, null)
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
        // VACUUM cannot run inside a transaction, so it follows endTransaction; it rebuilds the
        // file to release the freed pages.
        writableDatabase.execSQL("VACUUM")
    }
}
