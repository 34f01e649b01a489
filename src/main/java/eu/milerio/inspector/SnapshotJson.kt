/*
 * Converts a Snapshot to and from org.json objects so a scan can be stored and read back. encode
 * always writes schema version 2, and decode accepts versions 1 and 2. Each tag becomes a nested
 * object whose short keys must match the keys decode reads. decode takes the snapshot id as an
 * argument instead of reading it from the object, and it fills in defaults for fields that older
 * documents may lack.
 */
package eu.milerio.inspector

import org.json.JSONArray
import org.json.JSONObject

object SnapshotJson {
    /**
     * Each TagRecord becomes one object in the "tags" array, in the same order as scan.tags.
     */
    fun encode(scan: Snapshot): JSONObject {
        val tags = JSONArray()
        scan.tags.forEach {
            tags.put(
                JSONObject()
                    .put("epc", it.epc)
                    .put("reads", it.reads)
                    .put("first", it.firstSeen)
                    .put("last", it.lastSeen)
                    .put("rssi", it.latestRssi)
                    .put("min", it.minRssi)
                    .put("peak", it.peakRssi)
                    .put("avg", it.averageRssi)
                    .put("antenna", it.antenna)
            )
        }
        // If endedAt is null, org.json's put removes the key instead of storing a value; decode's
        // isNull check treats a missing key as null, so an unfinished scan still round-trips.
        return JSONObject()
            .put("schemaVersion", 2)
            .put("id", scan.id)
            .put("projectId", scan.projectId)
            .put("product", "TAGQIRO")
            .put("publisher", "vendor.example")
            .put("simulated", scan.simulated)
            .put("project", scan.project)
            .put("droppedObservations", scan.droppedObservations)
            .put("startedAt", scan.startedAt)
            .put("endedAt", scan.endedAt)
            .put("status", scan.status)
            .put("powerId", scan.configuration.powerId)
            .put("modeId", scan.configuration.modeId)
            .put("session", scan.configuration.session)
            .put("reads", scan.reads)
            .put("tags", tags)
            .put("rate", scan.rate)
            .put("history", JSONArray(scan.history))
    }

    /**
     * Throws IllegalArgumentException when a check fails and JSONException when a required key is
     * missing or has the wrong type; the stored "id" is ignored in favour of the id argument.
     */
    fun decode(id: String, p: JSONObject): Snapshot {
        val schemaVersion = p.optInt("schemaVersion", 1)
        // A document with no schemaVersion counts as version 1, so older documents still pass this
        // check.
        require(schemaVersion in 1..2)
        val tags = p.getJSONArray("tags")
        // These size caps are checked before any element is read, so an oversized array is
        // rejected before its records are built.
        require(tags.length() <= 10_000)
        val hist = p.optJSONArray("history")
        require((hist?.length() ?: 0) <= 120)
        val history = hist?.let { (0 until it.length()).map { i -> it.getDouble(i) } }.orEmpty()
        val records = (0 until tags.length()).map {
            val item = tags.getJSONObject(it)
            // Arguments are positional, so this order (epc, first, last, reads, ...) must match
            // the TagRecord constructor, not the key order used in encode.
            TagRecord(
                item.getString("epc"),
                item.getLong("first"),
                item.getLong("last"),
                item.getLong("reads"),
                item.getDouble("rssi"),
                item.getDouble("min"),
                item.getDouble("peak"),
                item.getDouble("avg"),
                item.getInt("antenna")
            )
        }
        // A missing "simulated" flag defaults to true, while missing rate, droppedObservations and
        // project fields default to 0.0, 0 and an empty string.
        return Snapshot(
            id,
            p.getLong("startedAt"),
            if (p.isNull("endedAt")) null else p.getLong("endedAt"),
            p.getString("status"),
            records,
            p.getLong("reads"),
            p.optDouble("rate", 0.0),
            history,
            Configuration(p.getInt("powerId"), p.getString("modeId"), p.getString("session")),
            p.optBoolean("simulated", true),
            p.optLong("droppedObservations", 0),
            p.optString("project", ""),
            p.optString("projectId", "")
        )
    }
}
