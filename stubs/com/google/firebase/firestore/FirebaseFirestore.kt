/*
 * Stand-in for the Firestore client and its server, which no registry reachable here serves: a
 * small in-memory store with only the members that this library calls. Documents live in memory
 * by path; queries filter, order and limit them; snapshot listeners get the current result when
 * added and again after each write to their collection or document, until removed. Tasks and
 * listeners complete on the main looper. Documents map onto model classes through Gson.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.util.Collections
import java.util.TreeMap
import java.util.UUID

class FirebaseFirestore private constructor() {
    // Sorted by path: without an orderBy, a query gives its documents in id order.
    private val documents = TreeMap<String, Map<String, Any>>()
    private val listeners = ArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private inner class Listener(val path: String, val fire: () -> Unit) {
        fun post() = mainHandler.post { if (this in listeners) fire() }
    }

    fun collection(path: String) = CollectionReference(this, path)

    internal fun read(path: String) = documents[path]

    internal fun readCollection(path: String) =
        documents.filterKeys { it.substringBeforeLast('/') == path }.map { DocumentSnapshot(it.value) }

    @Suppress("UNCHECKED_CAST")
    internal fun write(path: String, data: Any) {
        documents[path] = documents[path].orEmpty() + gson.fromJson(gson.toJsonTree(data), Map::class.java) as Map<String, Any>

        listeners.filter { it.path == path || it.path == path.substringBeforeLast('/') }.forEach { it.post() }
    }

    internal fun listen(path: String, fire: () -> Unit): ListenerRegistration {
        val listener = Listener(path, fire)
        listeners += listener
        listener.post()

        return ListenerRegistration { listeners -= listener }
    }

    companion object {
        internal val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), orders, limit)

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, orders + (field to direction), limit)

    fun limit(limit: Long) = Query(firestore, path, filters, orders, limit)

    /**
     * The task is already complete when returned, unlike the real client's get(), which completes
     * later, after the read.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        firestore.listen(path) { listener.onEvent(snapshot(), null) }

    private fun snapshot(): QuerySnapshot {
        // Documents that lack an ordered field are kept here and sorted first, whereas Firestore's
        // orderBy leaves them out; filters match with ==, so a stored Long never equals an Int
        // argument, though Firestore matches numbers by value.
        val found = firestore.readCollection(path)
            .filter { document -> filters.all { (field, value) -> document.data?.get(field) == value } }
            .sortedWith { a, b ->
                orders.asSequence()
                    .map { (field, direction) ->
                        val order = compareValues(comparable(a.data?.get(field)), comparable(b.data?.get(field)))
                        if (direction == Direction.DESCENDING) -order else order
                    }
                    .firstOrNull { it != 0 } ?: 0
            }

        return QuerySnapshot(found.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()))
    }

    private fun comparable(value: Any?): Comparable<*>? = if (value is Number) value.toDouble() else value as? Comparable<*>
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    /**
     * Only merging is asked for here: the given fields replace those of the same name.
     */
    fun set(data: Any, @Suppress("UNUSED_PARAMETER") options: SetOptions): Task<Void> {
        // Merging here is shallow: a map-valued field replaces the stored map whole, while
        // Firestore's merge combines nested maps field by field.
        firestore.write(path, data)
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(firestore.read(path)))

    fun collection(path: String) = CollectionReference(firestore, "${this.path}/$path")

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        firestore.listen(path) { listener.onEvent(DocumentSnapshot(firestore.read(path)), null) }
}

/**
 * data is null where the document does not exist.
 */
class DocumentSnapshot internal constructor(private val fields: Map<String, Any>?) {
    /**
     * A Java map, as the real client's getData() gives, so its values compare with any value.
     */
    val data get() = fields?.let { Collections.unmodifiableMap(it) }

    fun <T> toObject(type: Class<T>): T? = fields?.let { FirebaseFirestore.gson.fromJson(FirebaseFirestore.gson.toJsonTree(it), type) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(type: Class<T>): List<T> = documents.mapNotNull { it.toObject(type) }
}

fun interface EventListener<in T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, cause: Throwable? = null) : Exception(message, cause)

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}
