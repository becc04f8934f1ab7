/*
 * Models a cached event the way Firestore reads it and lets it pass through a Parcel. Every
 * constructor parameter has a default, which gives the classes the no-argument constructor that
 * Firestore's toObject needs. The nested types are Serializable because Live writes them into the
 * parcel as serialized values.
 */
package im.arena.realtimedata.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A cached event: its info and its publisher. Parcelable, so that LiveBlog keeps it in its
 * instance state.
 */
data class Live(val eventInfo: EventInfo? = null, val publisher: Publisher? = null) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // createFromParcel reads back in this same order, eventInfo first, so the write order and
        // the read order must stay aligned.
        parcel.writeSerializable(eventInfo)
        parcel.writeSerializable(publisher)
    }

    companion object CREATOR : Parcelable.Creator<Live> {
        override fun createFromParcel(parcel: Parcel) =
            Live(parcel.readSerializable() as EventInfo?, parcel.readSerializable() as Publisher?)

        override fun newArray(size: Int) = arrayOfNulls<Live>(size)
    }
}

data class EventInfo(
    val key: String? = null,
    val pbpSort: String? = null,
    val autoScore: Boolean? = null,
    val pagination: Long? = null,
    val voting: Boolean? = null,
    val scores: List<Scores>? = null,
    val officialEvent: OfficialEvent? = null
) : Serializable

data class OfficialEvent(val externalId: String? = null) : Serializable

/**
 * _id is the publisher's analytics write key.
 */
class Publisher(private val _id: String? = null) : Serializable {
    fun get_id() = _id
}
