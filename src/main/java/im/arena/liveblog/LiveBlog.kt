/*
 * A self-contained widget that shows a live event feed, stacking a live score card, post cards and
 * a "more" button in one RecyclerView. start() records the slugs and lifecycle owner, then
 * loadEvent fetches the event; on success it stores it in live, adjusts the page size, sets up
 * analytics, loads team votes and opens a Firestore snapshot listener on the event's play-by-play.
 * Lifecycle callbacks reopen or remove the Firestore listeners held in the two
 * ListenerRegistration fields. Reaction clicks write a new document to "reactions" and update the
 * post in memory; team votes go through voteRepository. configure() must run before start(), or
 * start() throws.
 */
package im.arena.liveblog

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import im.arena.analytics.Analytics
import im.arena.commons.MutableSingleLiveData
import im.arena.commons.RegexManager
import im.arena.commons.gone
import im.arena.commons.visible
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Posts
import im.arena.realtimedata.model.Priority
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.repository.LiveScoreRepository

/**
 * Implements LiveBlogCallback itself, so the adapters report clicks to this view. It handles the
 * writes first, then forwards each click to the optional callback passed to start().
 */
class LiveBlog @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attributeSet, defStyleAttr), LifecycleObserver, LiveBlogCallback, View.OnClickListener {

    companion object {
        /**
         * Message of the exception thrown by isInitialized() when start() runs before configure().
         */
        private const val EXCEPTION_MESSAGE =
            "LiveBlog not configured! Call LiveBlog.configure() in Application's onCreate() method."

        /**
         * Bundle key under which the superclass state is nested inside this view's own saved
         * Bundle.
         */
        private const val INSTANCE_STATE_KEY = "instanceState"
        /**
         * Key for totalPerPage, whatever its string says.
         */
        private const val INSTANCE_STATE_TOTAL_PER_PAGE = "instanceStateIcon"
        private const val INSTANCE_STATE_PUBLISHER_SLUG = "instanceStatePublisherSlug"
        private const val INSTANCE_STATE_EVENT_SLUG = "instanceStateEventSlug"
        private const val INSTANCE_STATE_LIVE = "instanceStateLive"

        internal const val POLL_VOTED = "Poll Voted"
        internal const val TEAM_VOTED = "Team Voted"
        internal const val TEAM_ID = "teamId"
        internal const val OPTION = "option"
        internal const val POLL_ID = "pollId"

        /**
         * Set only by configure(); loadEvent reads it for analytics, and reading it before
         * configure() throws UninitializedPropertyAccessException.
         */
        internal lateinit var application: Application

        /**
         * Must run once before any start(), because start() checks this field and loadEvent relies
         * on RealTimeData.instance().
         */
        fun configure(application: Application) {
            this.application = application

            RealTimeData.configure(application)
        }

        /**
         * Returns nothing; it only throws IllegalAccessException while configure() has not run.
         */
        private fun isInitialized() {
            if (!Companion::application.isInitialized) {
                throw IllegalAccessException(EXCEPTION_MESSAGE)
            }
        }
    }

    /**
     * Loaded event. It stays null until a load succeeds, so resume-driven streaming starts nothing
     * before then: startStreamingPlayByPlay returns on a null key, and startStreamingLiveScore
     * returns unless autoScore is true.
     */
    private var live: Live? = null
    /**
     * Firestore limit for the play-by-play query. It starts at 12, is replaced by the event's
     * pagination when present, and grows when "more" is clicked.
     */
    private var totalPerPage = 12L

    /**
     * Both slugs are kept so that the retry button and restored state can reload the same event.
     */
    private var publisherSlug: String? = null
    private var eventSlug: String? = null
    private var liveBlogCallback: LiveBlogCallback? = null
    /**
     * Used to remove this observer on destroy and handed to the post adapter after a load.
     */
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * At most one listener of each kind is kept; every restart removes the old one before storing
     * the new one.
     */
    private var listenerRegistrationPlayByPlay: ListenerRegistration? = null
    private var listenerRegistrationLiveScore: ListenerRegistration? = null

    /**
     * The order of these adapters in the ConcatAdapter sets the screen order: scores first, then
     * posts, then the "more" row.
     */
    internal val liveBlogAdapterLiveScore = LiveBlogAdapterLiveScore(receiver = this)
    internal val liveBlogAdapterBasicCard = LiveBlogAdapterBasicCard(receiver = this)
    private val liveBlogAdapterMore = LiveBlogAdapterMore(receiver = this)

    /**
     * Receives error states only in this class: ERROR_CACHE for failed or invalid loads,
     * ERROR_STREAMING for vote-load and live-score errors. It is always set with postValue from
     * async callbacks.
     */
    val loadingState = MutableSingleLiveData<LiveBlogViewData>()

    /**
     * Inflates live_blog with this view as its root, then wires the list and the retry button.
     */
    init {
        inflate(context, R.layout.live_blog, this)

        // Fills the parent's width and wraps its height, overriding any layout params set before
        // init.
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        findViewById<AppCompatButton>(R.id.live_button_retry).setOnClickListener(this)

        val recyclerView = findViewById<RecyclerView>(R.id.live_blog_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // A single RecyclerView shows all three adapters one after another, each keeping its own
        // list and view types.
        recyclerView.adapter =
            ConcatAdapter(liveBlogAdapterLiveScore, liveBlogAdapterBasicCard, liveBlogAdapterMore)
    }

    /**
     * Nests the superclass state under INSTANCE_STATE_KEY next to the paging size, the slugs and
     * the loaded event. Listeners, the callback and the lifecycle owner are not saved.
     */
    override fun onSaveInstanceState(): Bundle = Bundle().also {
        it.putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
        it.putLong(INSTANCE_STATE_TOTAL_PER_PAGE, totalPerPage)
        it.putString(INSTANCE_STATE_PUBLISHER_SLUG, publisherSlug)
        it.putString(INSTANCE_STATE_EVENT_SLUG, eventSlug)
        it.putParcelable(INSTANCE_STATE_LIVE, live)
    }

    /**
     * Accepts only the Bundle built above. Any other Parcelable leaves the fields unchanged and
     * skips the superclass restore entirely.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // Bundle.getLong returns 0 when the key is missing.
            totalPerPage = state.getLong(INSTANCE_STATE_TOTAL_PER_PAGE)
            publisherSlug = state.getString(INSTANCE_STATE_PUBLISHER_SLUG)
            eventSlug = state.getString(INSTANCE_STATE_EVENT_SLUG)
            live = state.getParcelable(INSTANCE_STATE_LIVE)

            // Restores the superclass only after unwrapping its nested state.
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
    }

    /**
     * Retry reloads the event with the stored owner and slugs. Both slugs stay null if start()
     * never ran.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.live_button_retry -> {
                loadEvent(lifecycleOwner, publisherSlug, eventSlug)
            }
        }
    }

    /**
     * Handles poll option clicks. positionParent indexes the post list and positionChild is the
     * chosen option. The cast throws ClassCastException if that item is not a Posts.
     */
    override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
        val post = liveBlogAdapterBasicCard.currentList[positionParent] as Posts
        // Poll options are keyed by the option index as a string, so child 2 reads key "2". The
        // result is null if the poll or its options are missing.
        val pollOption = post.poll?.options?.get("$positionChild")

        // Missing ids become empty strings because the HashMap below holds only non-null values.
        // messageId and itemId are both the post key.
        val publisherId = post.publisherId ?: ""
        val messageId = post.key ?: ""
        val itemId = post.key ?: ""
        val eventId = live?.eventInfo?.key ?: ""

        when (view?.id) {
            R.id.poll_card_view_holder_option -> {
                RealTimeData.instance()
                    .reactionsRepository

                val firestore = FirebaseFirestore.getInstance()

                val collection = firestore.collection("reactions")
                // document() with no path makes a new auto-ID reference, so every vote adds a
                // fresh document instead of overwriting an earlier one.
                val document = collection.document()

                // Option 2 is stored as "poll/2"; findIndexVotePollCardByPostKey parses the index
                // back out of this string.
                val reaction = "poll/$positionChild"
                val itemType = "post"

                val userId = Analytics.userId()
                val voted = HashMap<String, Any>()
                voted["reaction"] = reaction
                voted["itemType"] = itemType
                voted["publisherId"] = publisherId
                voted["messageId"] = messageId
                voted["itemId"] = itemId
                voted["eventId"] = eventId
                voted["userId"] = userId

                // The write is async. The success listener gets the post and the option to update
                // the card, and the failure listener runs if the write fails.
                document.set(voted, SetOptions.merge())
                    .addOnSuccessListener(
                        LiveBlogSavePollSuccessListener(
                            liveBlog = this,
                            posts = post,
                            positionParent = positionParent,
                            pollOption = pollOption,
                            itemId = itemId
                        )
                    )
                    .addOnFailureListener(SavePollFailureListener())
            }
        }

        // Runs for every view id, right after the write is started and before it completes.
        liveBlogCallback?.onItemClick(view, positionParent, positionChild)
    }

    /**
     * position indexes the list of the adapter whose item was clicked, so each branch reads only
     * the list that it uses: the posts for reactions, the live scores for team votes.
     */
    override fun onItemClick(view: View?, position: Int) {
        // These lazies resolve only inside a branch that uses them. A vote click never indexes the
        // post list, and a "more" click indexes neither list.
        val post by lazy { liveBlogAdapterBasicCard.currentList[position] as Posts }
        val liveScore by lazy { liveBlogAdapterLiveScore.currentList[position] as Scores }

        val publisherId by lazy { post.publisherId ?: "" }
        val messageId by lazy { post.key ?: "" }

        val itemId by lazy { post.key ?: "" }
        // Either id may be null. The reaction branches replace null with "", while the vote
        // branches pass null through.
        val eventId = live?.eventInfo?.key
        val uniqueId = live?.eventInfo?.officialEvent?.externalId

        when (view?.id) {
            // Extends the query limit and reopens only the posts listener.
            R.id.live_blog_view_holder_more_button_more -> {
                paginatedPlayByPlay(
                    eventId = live?.eventInfo?.key,
                    orderBy = live?.eventInfo?.pbpSort,
                    totalPerPage = totalPerPage
                )
            }
            // Votes for team A on the clicked score item. The success callback gets the position
            // and the item so it can update that row.
            R.id.simple_livescore_card_button_vote_team_a -> {
                RealTimeData.instance()
                    .voteRepository
                    .sendVote(
                        player = PlayerVote.PLAYER_A,
                        eventId = eventId,
                        uniqueEventId = uniqueId,
                        matchId = liveScore.matchId,
                        userId = Analytics.userId(),
                        success = LiveBlogTeamAVoteCallback(
                            blog = this,
                            position = position,
                            scores = liveScore
                        ),
                        failure = LiveBlogTeamAVoteFailure
                    )
            }
            // Same flow as team A, with PLAYER_B and the team B callbacks.
            R.id.simple_livescore_card_button_vote_team_b -> {
                RealTimeData.instance()
                    .voteRepository
                    .sendVote(
                        player = PlayerVote.PLAYER_B,
                        eventId = eventId,
                        uniqueEventId = uniqueId,
                        matchId = liveScore.matchId,
                        userId = Analytics.userId(),
                        success = LiveBlogTeamBVoteCallback(
                            blog = this,
                            position = position,
                            scores = liveScore
                        ),
                        failure = LiveBlogTeamBVoteFailure
                    )
            }
            // Thumbs-up writes a reaction document, then updates the same post object in memory on
            // success.
            R.id.basic_card_text_view_thumbs_up -> {
                RealTimeData.instance()
                    .reactionsRepository

                val firestore = FirebaseFirestore.getInstance()

                val collection = firestore.collection("reactions")
                val document = collection.document()

                val reaction = "thumbs_up"
                val itemType = "post"

                val userId = Analytics.userId()

                val voted = HashMap<String, Any>()
                voted["reaction"] = reaction
                voted["itemType"] = itemType
                voted["publisherId"] = publisherId
                voted["messageId"] = messageId
                voted["itemId"] = itemId
                voted["eventId"] = eventId ?: ""
                voted["userId"] = userId

                document.set(voted, SetOptions.merge())
                    .addOnSuccessListener {
                        post.thumbsUpVoted = true

                        // If reactions is null nothing changes; if only the count is null the sum
                        // is null and 0 is stored; 5 becomes 6.
                        val thumbsUpOld = post.reactions?.thumbs_up
                        val thumbsUpNew = thumbsUpOld?.plus(1)

                        post.reactions?.thumbs_up = thumbsUpNew ?: 0
                        liveBlogAdapterBasicCard.notifyItemChanged(position)
                    }
                    .addOnFailureListener(SaveThumbsUpFailureListener())
            }
            R.id.basic_card_text_view_thumbs_down -> {
                RealTimeData.instance()
                    .reactionsRepository

                val firestore = FirebaseFirestore.getInstance()

                val collection = firestore.collection("reactions")
                val document = collection.document()

                val reaction = "thumbs_down"
                val itemType = "post"

                val userId = Analytics.userId()

                val voted = HashMap<String, Any>()
                voted["reaction"] = reaction
                voted["itemType"] = itemType
                voted["publisherId"] = publisherId
                voted["messageId"] = messageId
                voted["itemId"] = itemId
                voted["eventId"] = eventId ?: ""
                voted["userId"] = userId

                document.set(voted, SetOptions.merge())
                    .addOnSuccessListener {
                        // Mirrors thumbs-up: the flag is set and the count goes up by one, so 3
                        // becomes 4.
                        post.thumbsDownVoted = true

                        val thumbsDownOld = post.reactions?.thumbs_down
                        val thumbsDownNew = thumbsDownOld?.plus(1)

                        post.reactions?.thumbs_down = thumbsDownNew ?: 0
                        liveBlogAdapterBasicCard.notifyItemChanged(position)
                    }
                    .addOnFailureListener(SaveThumbsDownFailureListener())
            }
            // Clap sets no voted flag, so every click writes another document and adds one to the
            // local count.
            R.id.basic_card_text_view_claps -> {
                RealTimeData.instance()
                    .reactionsRepository

                val firestore = FirebaseFirestore.getInstance()

                val collection = firestore.collection("reactions")
                val document = collection.document()

                val time = System.currentTimeMillis()

                // The current millis are appended so that each clap gets its own reaction value,
                // "clap/<millis>".
                val reaction = "clap/$time"
                val itemType = "post"

                val userId = Analytics.userId()

                val voted = HashMap<String, Any>()
                voted["reaction"] = reaction
                voted["itemType"] = itemType
                voted["publisherId"] = publisherId
                voted["messageId"] = messageId
                voted["itemId"] = itemId
                voted["eventId"] = eventId ?: ""
                voted["userId"] = userId

                document.set(voted, SetOptions.merge())
                    .addOnSuccessListener {
                        // Same null handling as thumbs-up: a null count becomes 0, and with no
                        // reactions object nothing changes.
                        val clapsOld = post.reactions?.clap
                        val clapsNew = clapsOld?.plus(1)

                        post.reactions?.clap = clapsNew ?: 0
                        liveBlogAdapterBasicCard.notifyItemChanged(position)
                    }
                    .addOnFailureListener(SaveClapFailureListener())
            }
        }

        // Forwarded for every id, including ones that no branch handled.
        liveBlogCallback?.onItemClick(view, position)
    }

    /**
     * Runs only if start() was given a lifecycle owner. It reopens both listeners from the stored
     * event, and starts nothing while live is null.
     */
    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun onResume() {
        startStreaming(
            eventId = live?.eventInfo?.key,
            orderBy = live?.eventInfo?.pbpSort,
            autoScore = live?.eventInfo?.autoScore,
            totalPerPage = totalPerPage
        )
    }

    /**
     * Stops updates while the owner is paused; onResume opens them again.
     */
    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        stopStreaming()
    }

    /**
     * Unregisters first, then removes the listeners. After this the view holds neither the owner
     * nor the outside callback.
     */
    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        stopLifecycleOwner()
        stopStreaming()

        lifecycleOwner = null
        liveBlogCallback = null
    }

    /**
     * Order matters: check configure(), store state, observe the owner, then load. If the owner is
     * already resumed, addObserver delivers ON_RESUME at once; with live still null that starts
     * nothing, and loadEvent opens the posts listener itself.
     */
    fun start(
        publisherSlug: String,
        eventSlug: String,
        lifecycleOwner: LifecycleOwner? = null,
        onItemClickListener: LiveBlogCallback? = null
    ) {
        isInitialized()

        this.liveBlogCallback = onItemClickListener

        this.publisherSlug = publisherSlug
        this.eventSlug = eventSlug
        this.lifecycleOwner = lifecycleOwner

        // With a null owner no lifecycle events arrive, so listeners are reopened only by a load,
        // a "more" click or a successful vote load.
        lifecycleOwner?.lifecycle?.addObserver(this)

        loadEvent(lifecycleOwner, publisherSlug, eventSlug)
    }

    /**
     * Shows the spinner and hides both the retry button and the list before the async load, so a
     * retry starts from the loading look.
     */
    private fun loadEvent(lifecycleOwner: LifecycleOwner?, publisherSlug: String?, eventSlug: String?) {
        findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).show()
        findViewById<AppCompatButton>(R.id.live_button_retry).gone()
        findViewById<RecyclerView>(R.id.live_blog_recycler_view).gone()

        // On success, an event without a key is rejected. Otherwise the event is stored, a
        // non-null pagination replaces the page size (20 replaces 12), the adapters get the event
        // and owner, and analytics uses the publisher id. Votes load under the official external
        // id, or the key if that is absent, and the posts listener opens with the current limit.
        // On failure it posts ERROR_CACHE, hides the spinner and list, and shows retry.
        RealTimeData.instance()
            .cachedRepository
            .load(
                publisherSlug = publisherSlug,
                eventId = eventSlug,
                success = { live ->

                    val eventInfo = live.eventInfo
                    val eventId = eventInfo?.key

                    if (eventId.isNullOrEmpty()) {
                        // An empty key posts an error and shows retry, leaving the earlier live
                        // and listeners untouched.
                        loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_CACHE, Throwable("Invalid EventId!")))
                        findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
                        findViewById<AppCompatButton>(R.id.live_button_retry).visible()
                        return@load
                    }

                    this.live = live
                    this.totalPerPage = eventInfo?.pagination ?: this.totalPerPage

                    liveBlogAdapterLiveScore.setLive(live)
                    liveBlogAdapterBasicCard.setLifecycleOwner(lifecycleOwner)

                    startAnalytics(
                        application = application,
                        widgetId = eventInfo?.key,
                        writeKey = live.publisher?.get_id()
                    )

                    val autoScore = eventInfo?.autoScore
                    val uniqueEventId = eventInfo?.officialEvent?.externalId ?: eventInfo?.key

                    loadVotes(
                        autoScore = autoScore,
                        eventId = uniqueEventId,
                        scorerList = eventInfo?.scores
                    )

                    loadPosts(
                        eventId = eventInfo?.key,
                        orderBy = eventInfo?.pbpSort,
                        totalPerPage = totalPerPage
                    )
                },
                failure = {
                    loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_CACHE, it))

                    findViewById<ContentLoadingProgressBar>(R.id.live_blog_progress).hide()
                    findViewById<RecyclerView>(R.id.live_blog_recycler_view).gone()
                    findViewById<AppCompatButton>(R.id.live_button_retry).visible()
                }
            )
    }

    /**
     * Does nothing when any input is null or empty. widgetId is only checked; only the write key
     * is passed on.
     */
    private fun startAnalytics(application: Application?, widgetId: String?, writeKey: String?) {
        if (application == null || writeKey.isNullOrEmpty() || widgetId.isNullOrEmpty()) {
            return
        }

        Analytics.configure(application, writeKey)
    }

    /**
     * Loads this user's reaction documents for the event, marks the posts in place, then passes
     * the same list to success. On failure the listener gets both, so it can still deliver the
     * list.
     */
    private fun updateAllVote(eventId: String?, postsList: List<Posts>, success: (List<Posts>) -> (Unit)) {
        RealTimeData
            .instance()
            .reactionsRepository

        val userId = Analytics.userId()

        FirebaseFirestore.getInstance().collection("reactions")
            .whereEqualTo("userId", userId)
            .whereEqualTo("eventId", eventId)
            .get()
            .addOnSuccessListener {
                val documentSnapshotList = it.documents
                updateVoteBasicCard(postsList, documentSnapshotList)
                updateVotePollCard(postsList, documentSnapshotList)

                // success receives the list it was given, now with the vote fields set.
                return@addOnSuccessListener success.invoke(postsList)
            }
            .addOnFailureListener(LiveBlogFindReactionsFailureListener(success = success, postsList = postsList))
    }

    /**
     * Only posts with a poll are touched. indexVote becomes null when no reaction matches or the
     * reaction isn't poll/N.
     */
    internal fun updateVotePollCard(postsList: List<Posts>, documentSnapshotList: List<DocumentSnapshot>) {
        for (post in postsList) {
            if (post.poll != null) {
                post.indexVote = findIndexVotePollCardByPostKey(documentSnapshotList, post.key)
            }
        }
    }

    /**
     * Every post is reset: a post with no matching document gets both flags false.
     */
    internal fun updateVoteBasicCard(postsList: List<Posts>, documentSnapshotList: List<DocumentSnapshot>) {
        for (post in postsList) {
            val vote = findVoteByPostKey(documentSnapshotList, post.key)

            // A flag is set only when the matched document's reaction is that exact string and its
            // userId is the current user.
            post.thumbsUpVoted = vote?.getValue("reaction") == "thumbs_up" && vote.getValue("userId") == Analytics.userId()
            post.thumbsDownVoted = vote?.getValue("reaction") == "thumbs_down" && vote.getValue("userId") == Analytics.userId()
        }
    }

    /**
     * The document matches when any of its field values equals the post key, not just one named
     * field. Its reaction is used only if it is a String.
     */
    private fun findIndexVotePollCardByPostKey(documentSnapshotList: List<DocumentSnapshot>?, postKey: String?): Int? {
        val rawPollResult = documentSnapshotList?.firstOrNull {
            it.data?.containsValue(postKey) == true
        }?.data?.getValue("reaction") as? String

        // Group 1 is the digits after "poll/", so "poll/12" yields 12, while "thumbs_up" has no
        // match and yields null.
        return RegexManager.extractItem(
            pattern = "poll/(\\d+)",
            content = rawPollResult,
            group = 1
        )?.toInt()
    }

    /**
     * Returns the fields of the first document holding postKey as any value; null when the list is
     * null or nothing matches.
     */
    private fun findVoteByPostKey(documentSnapshotList: List<DocumentSnapshot>?, postKey: String?): Map<String, Any>? {
        return documentSnapshotList?.firstOrNull {
            it.data?.containsValue(postKey) == true
        }?.data
    }

    private fun stopLifecycleOwner() {
        lifecycleOwner?.lifecycle?.removeObserver(this)
    }

    /**
     * Nulling after remove makes a second call do nothing, and lets startStreaming and onPause
     * share this method.
     */
    private fun stopStreaming() {
        listenerRegistrationPlayByPlay?.remove()
        listenerRegistrationLiveScore?.remove()

        listenerRegistrationPlayByPlay = null
        listenerRegistrationLiveScore = null
    }

    /**
     * Keeps only posts whose card is null; for three posts with one card, two remain.
     */
    internal fun filterPosts(postsList: List<Posts>): List<Posts> {
        return postsList.filter {
            it.card == null
        }
    }

    /**
     * Replaces any earlier posts listener. loadEvent calls this only after rejecting an empty key,
     * so the "" fallback is not reached from there.
     */
    private fun loadPosts(eventId: String?, orderBy: String?, totalPerPage: Long) {
        RealTimeData.instance().playByPlay

        val pbpOrderBy = OrderBy.normalize(orderBy)
        val pbpPriority = Priority.DESCENDING

        listenerRegistrationPlayByPlay?.remove()
        // Higher priority comes first, then createdAt in the event's normalized sort, capped at
        // totalPerPage documents.
        listenerRegistrationPlayByPlay = FirebaseFirestore.getInstance()
            .collection("events")
            .document(eventId ?: "")
            .collection("play-by-play")
            .orderBy("priority", Priority.normalize(pbpPriority))
            .orderBy("createdAt", OrderBy.normalize(pbpOrderBy))
            .limit(totalPerPage)
            .addSnapshotListener(
                LiveBlogPostsRealtimeListener(
                    blog = this,
                    eventId = eventId ?: ""
                )
            )
    }

    /**
     * Skips the request unless at least one score has both teams. The callback gets the
     * external-or-key id chosen by loadEvent, while the request itself reads both ids from live.
     */
    private fun loadVotes(autoScore: Boolean?, eventId: String?, scorerList: List<Scores>?) {
        if (!liveScoreIsValid(scorerList)) return

        RealTimeData.instance()
            .voteRepository
            .loadVotes(
                eventId = live?.eventInfo?.key,
                uniqueEventId = live?.eventInfo?.officialEvent?.externalId,
                userId = Analytics.userId(),
                success = LiveBlogLoadVotesCallback(
                    blog = this,
                    scorerList = scorerList,
                    autoScore = autoScore,
                    eventId = eventId
                ),
                failure = {
                    loadingState.postValue(LiveBlogViewData(LiveBlogState.ERROR_STREAMING, it))
                }
            )
    }

    /**
     * A null or empty list gives false, as does a list whose only score lacks team B.
     */
    private fun liveScoreIsValid(scorerList: List<Scores>?): Boolean {
        return scorerList?.filter {
            it.teamA != null && it.teamB != null
        }?.isNotEmpty() == true
    }

    /**
     * Stopping first means old listeners never keep running next to the new ones.
     */
    private fun startStreaming(eventId: String?, orderBy: String?, autoScore: Boolean?, totalPerPage: Long) {
        stopStreaming()
        startStreamingPlayByPlay(eventId, orderBy, totalPerPage)
        // The live score document uses the official external id when there is one, otherwise the
        // event key.
        startStreamingLiveScore(autoScore, live?.eventInfo?.officialEvent?.externalId ?: eventId)
    }

    /**
     * Adds the given amount to the field: 12 plus 12 gives a limit of 24. Only the posts listener
     * is rebuilt; the score listener keeps running.
     */
    private fun paginatedPlayByPlay(eventId: String?, orderBy: String?, totalPerPage: Long) {
        this.totalPerPage += totalPerPage

        listenerRegistrationPlayByPlay?.remove()
        startStreamingPlayByPlay(eventId, orderBy, this.totalPerPage)
    }

    /**
     * Unlike loadPosts, this uses LiveBlogStreamingListener and passes it the limit and sort.
     */
    private fun startStreamingPlayByPlay(eventId: String?, orderBy: String?, totalPerPage: Long) {
        // With no event loaded yet, nothing is opened and the listener field stays as it is.
        eventId ?: return

        RealTimeData.instance().playByPlay

        val pbpOrderBy = OrderBy.normalize(orderBy)
        val pbpPriority = Priority.DESCENDING

        listenerRegistrationPlayByPlay = FirebaseFirestore.getInstance()
            .collection("events")
            .document(eventId)
            .collection("play-by-play")
            .orderBy("priority", Priority.normalize(pbpPriority))
            .orderBy("createdAt", OrderBy.normalize(pbpOrderBy))
            .limit(totalPerPage)
            .addSnapshotListener(
                LiveBlogStreamingListener(
                    blog = this,
                    eventId = eventId,
                    totalPerPage = totalPerPage,
                    orderBy = orderBy
                )
            )
    }

    /**
     * Listens to one livescores document, and only when autoScore is exactly true and the id is
     * not empty.
     */
    internal fun startStreamingLiveScore(autoScore: Boolean?, uniqueEventId: String?) {
        if (autoScore != true || uniqueEventId.isNullOrEmpty()) {
            return
        }

        RealTimeData.instance().liveScoreRepository
            .let {
                listenerRegistrationLiveScore?.remove()
                // Replaces any earlier score listener before registering the new one.
                listenerRegistrationLiveScore =
                    FirebaseFirestore.getInstance()
                        .collection("livescores")
                        .document(uniqueEventId)
                        .addSnapshotListener cl@{ documentSnapshot, e ->
                            if (e != null) {
                                Log.e(
                                    LiveScoreRepository::class.java.name,
                                    "Listen failed $e."
                                )

                                // Uses the exception's cause when present, otherwise a generic
                                // Throwable, so the posted state always carries a Throwable.
                                val cause = e.cause ?: Throwable("There was a problem retrieving data!")

                                loadingState.postValue(
                                    LiveBlogViewData(
                                        LiveBlogState.ERROR_STREAMING,
                                        cause
                                    )
                                )

                                return@cl
                            }

                            // toObject returns null for a missing document, and in that case the
                            // adapter keeps its current list.
                            val scores = documentSnapshot?.toObject(Scores::class.java)

                            if (scores != null) {
                                val listScores = listOf(scores)

                                Log.d(
                                    LiveScoreRepository::class.java.name,
                                    "Current data: $listScores"
                                )

                                // The adapter always shows a single-item list made from this one
                                // document.
                                liveBlogAdapterLiveScore.submitList(listScores)
                            }
                        }
            }
    }
}
