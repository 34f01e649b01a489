package eu.milerio.inspector

/** Tracks the active and the latest reader session tokens. */
class ReaderSessionGate {
    private var active: ReaderSessionToken? = null
    private var latest: ReaderSessionToken? = null
    private var sequence = 0L

    @Synchronized fun begin(): ReaderSessionToken {
        // Stops before overflow, because wrapping would repeat or go negative and revive an old
        // generation.
        check(sequence < Long.MAX_VALUE) { "reader_sessionLimit" }
        sequence += 1
        return ReaderSessionToken(sequence).also {
            latest = it
            active = it
        }
    }

    @Synchronized fun isLatest(token: ReaderSessionToken) = latest == token

    /** Runs the action only while the token is the active session. */
    fun accept(token: ReaderSessionToken, action: () -> Unit): Boolean {
        // The action runs while holding the lock, so begin or invalidate cannot replace the active
        // token mid-action.
        synchronized(this) { if (active != token) return false; action(); return true }
    }

    /** Clears the active session and runs the action, once, if the token is still active. */
    fun invalidate(token: ReaderSessionToken, action: () -> Unit): Boolean {
        synchronized(this) { if (active != token) return false; active = null; action(); return true }
    }

    /** Clears the active session and runs the action if the token is the latest one begun. */
    fun clearIfLatest(token: ReaderSessionToken, action: () -> Unit): Boolean {
        // This checks latest rather than active, so it still runs the action after the same token
        // was already invalidated.
        synchronized(this) { if (latest != token) return false; active = null; action(); return true }
    }
}
