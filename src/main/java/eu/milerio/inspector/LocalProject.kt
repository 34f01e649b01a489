/*
 * Holds one local project whose id and creation time default at construction, and validate throws
 * with the message project_invalid when any limit is broken.
 */
package eu.milerio.inspector

import java.util.UUID

data class LocalProject(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    fun validate() {
        require(
            id.length in 1..80 &&
                    name.isNotBlank() &&
                    name.length <= 120 &&
                    notes.length <= 2_000
        ) { "project_invalid" }
    }
}
