/*
 * Keeps one process-wide tracker. track() logs each event with its properties, the install's user
 * id and the write key, using this class's name as the log tag; configure() only stores the write
 * key.
 */
package im.arena.analytics

import android.app.Application
import android.util.Log
import java.util.UUID

/**
 * Tracks the live blog's events for the publisher whose write key configure() was given.
 */
class Analytics private constructor() {
    /**
     * Null until configure() sets it, so events tracked earlier log writeKey=null.
     */
    private var writeKey: String? = null

    fun track(event: String, properties: Map<String, Any>) {
        // The analytics service is out of reach here: the event, its properties and the user go
        // to the log.
        Log.i(Analytics::class.java.name, "$event $properties userId=${userId()} writeKey=$writeKey")
    }

    companion object {
        /**
         * Created when the companion loads, so instance() and track() work even before
         * configure().
         */
        private val instance = Analytics()

        /**
         * Anonymous id of this install, made once and kept for as long as the library is loaded.
         */
        private val userId = UUID.randomUUID().toString()

        fun configure(application: Application, writeKey: String) {
            instance.writeKey = writeKey
        }

        fun instance() = instance

        fun userId() = userId
    }
}
