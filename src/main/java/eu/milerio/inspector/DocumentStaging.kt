/*
 * Stages generated documents in a cache directory. stage streams a writer's output into an
 * id-named .part file while counting bytes and computing SHA-256, syncs it, renames it to its
 * final extension and returns a StagedDocument with the size and hash. record and pending store
 * and read a single reference in a ledger file, and verifiedFile rechecks size and hash before
 * use. forget and prune delete files, always keeping protected documents and trimming the rest to
 * the count, size and age limits.
 */
package eu.milerio.inspector

import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID

open class DocumentStaging(private val directory: File) {

    /**
     * Holds at most one reference, since record replaces the whole file.
     */
    private val ledger: File get() = File(directory, "pending.json")

    /**
     * Throws IllegalStateException when the directory neither exists nor can be created.
     */
    private fun ready() {
        check(directory.isDirectory || directory.mkdirs())
    }

    fun file(reference: StagedDocument): File {
        reference.validate()
        return File(directory, reference.cacheName)
    }

    /**
     * The && chain stops early, so a missing file or a wrong length is rejected without hashing;
     * any mismatch throws IllegalArgumentException document_interrupted.
     */
    fun verifiedFile(reference: StagedDocument): File {
        val file = file(reference)
        require(file.isFile && file.length() == reference.bytes &&
            hash(file) == reference.sha256
        ) { "document_interrupted" }
        return file
    }

    fun stage(
        name: String,
        format: ReportFormat,
        mode: DocumentMode,
        write: (OutputStream) -> Unit
    ): StagedDocument {
        ready()
        val id = UUID.randomUUID().toString()
        val partial = File(directory, "$id.part")
        val finalFile = File(directory, "$id.${format.extension}")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            FileOutputStream(partial).use { output ->
                DigestOutputStream(output, digest).let { hashed ->
                    val bounded = object : FilterOutputStream(hashed) {
                        override fun write(value: Int) {
                            if (bytes >= MAX_FILE_BYTES) {
                                throw IllegalArgumentException("document_too_large")
                            }
                            out.write(value)
                            bytes++
                        }

                        override fun write(chunk: ByteArray, offset: Int, length: Int) {
                            if (bytes + length > MAX_FILE_BYTES) {
                                throw IllegalArgumentException("document_too_large")
                            }
                            out.write(chunk, offset, length)
                            bytes += length
                        }
                    }
                    write(bounded)
                    // Flushes the wrapper and syncs to disk before the rename, so the final name
                    // appears only for fully written contents.
                    bounded.flush()
                    output.fd.sync()
                }
            }
            // Empty output is rejected, and the catch below removes the partial file.
            require(bytes > 0)
            check(partial.renameTo(finalFile))
            val document = StagedDocument(
                id, name, format, mode, bytes,
                digest.digest().joinToString("") { "%02x".format(it) }
            )
            document.validate()
            // Protects the new document's own name, so this prune counts it first and never
            // deletes it.
            prune(document.cacheName)
            return document
        } catch (failure: Exception) {
            partial.delete()
            finalFile.delete()
            throw failure
        }
    }

    /**
     * Writes, syncs, then renames over the ledger; after a successful rename the finally delete
     * finds nothing, and after a failure it removes the leftover temp file.
     */
    open fun record(reference: StagedDocument) {
        ready()
        val temporary = File(directory, "pending.part")
        try {
            temporary.outputStream().use {
                it.write(reference.json().toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            check(temporary.renameTo(ledger))
        } finally {
            temporary.delete()
        }
    }

    fun pending(): StagedDocument? = ledger.takeIf { it.exists() }
        ?.inputStream()
        ?.use { StagedDocument.parse(BoundedDocumentInput.readUtf8(it, 8192)) }

    /**
     * An unreadable ledger yields null, so it is left in place while the document file is still
     * deleted.
     */
    fun forget(reference: StagedDocument, keepSharedFile: Boolean = false) {
        val current = runCatching { pending() }.getOrNull()
        if (current?.id == reference.id) ledger.delete()
        if (!keepSharedFile) file(reference).delete()
        // A ledger naming a different id stays protected; a file kept through keepSharedFile is no
        // longer protected and survives only if it fits the limits below.
        prune(current?.takeIf { it.id != reference.id }?.cacheName)
    }

    fun prune(protectedName: String? = null) {
        directory.listFiles()?.filter { it.extension == "part" }
            ?.forEach { it.delete() }
        // The ledger is a .json file too, but it is never a document to prune.
        val candidates = directory.listFiles()?.filter { it.extension in setOf("csv", "json", "pdf") && it != ledger }
            ?.sortedByDescending { it.lastModified() } ?: return
        // The protected set is the argument plus the ledger's document; a ledger that fails to
        // read adds nothing.
        val pending = setOfNotNull(protectedName,
            runCatching { pending()?.cacheName }.getOrNull())
        var files = 0
        var bytes = 0L
        // Protected documents always count towards the cache budget first
        candidates.filter { it.name in pending }.forEach { file ->
            files++
            bytes += file.length()
        }
        // Newest remaining documents are kept while they fit the budget and are at most a day old
        candidates.filter { it.name !in pending }.forEach { file ->
            if (files < MAX_CACHE_FILES && bytes + file.length() <= MAX_CACHE_BYTES &&
                System.currentTimeMillis() - file.lastModified() <= 86_400_000L
            ) {
                // Example: protected files total 60 MiB; a newer 50 MiB file would reach 110 MiB
                // and is deleted, and an older 30 MiB file reaching 90 MiB is kept.
                files++
                bytes += file.length()
            } else {
                file.delete()
            }
        }
    }

    /**
     * Throws IllegalStateException at the first file or at the directory that cannot be deleted.
     */
    fun clear() {
        directory.listFiles()?.forEach { check(it.delete()) }
        check(!directory.exists() || directory.delete())
    }

    companion object {
        /**
         * 32 MiB per document and, with ten files, 100 MiB for the whole cache.
         */
        const val MAX_FILE_BYTES = 33_554_432L
        const val MAX_CACHE_FILES = 10
        const val MAX_CACHE_BYTES = 104_857_600L

        fun hash(file: File): String =
            file.inputStream().use { hash(it) }

        /**
         * checkActive runs before each read so the caller can stop hashing by throwing; a read
         * that returns 0 falls back to a single-byte read so the loop still makes progress.
         */
        fun hash(input: InputStream, checkActive: () -> Unit = {}): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(32768)
            var total = 0L
            while (true) {
                checkActive()
                var read = input.read(buffer)
                if (read < 0) break
                if (read == 0) {
                    val value = input.read()
                    if (value < 0) break
                    buffer[0] = value.toByte()
                    read = 1
                }
                total += read
                require(total <= MAX_FILE_BYTES) { "document_too_large" }
                digest.update(buffer, 0, read)
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
