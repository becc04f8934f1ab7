/*
 * Robolectric tests that run ExampleActivity with a LiveBlog against Firestore documents each test
 * writes itself. event() writes the event under publishers/publisher/events/{slug} and post()
 * writes posts under events/{key}/play-by-play. launch() starts the activity, and rows() settles
 * the main looper and lays out the list so its children can be read. Assertions then check text,
 * selected and enabled state per row: rows[0] is the score header, and the last row is the more
 * button when one is shown. Reactions, votes and tracked events are also checked in Firestore and
 * in the Analytics log.
 */
package im.arena.liveblog

import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.util.SparseArray
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import im.arena.analytics.Analytics
import im.arena.commons.RegexManager
import im.arena.realtimedata.RealTimeData
import im.arena.realtimedata.model.EventInfo
import im.arena.realtimedata.model.Live
import im.arena.realtimedata.model.OfficialEvent
import im.arena.realtimedata.model.Option
import im.arena.realtimedata.model.OrderBy
import im.arena.realtimedata.model.PlayerStats
import im.arena.realtimedata.model.PlayerVote
import im.arena.realtimedata.model.Poll
import im.arena.realtimedata.model.Publisher
import im.arena.realtimedata.model.Reactions
import im.arena.realtimedata.model.Scores
import im.arena.realtimedata.model.Team
import im.arena.realtimedata.model.TotalVote
import im.arena.realtimedata.model.Votes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.UUID

/**
 * The jobs of a hosted LiveBlog, on documents that each test writes to the Firestore stand-in as
 * the publisher's side would. Slugs and keys are new for each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class LiveBlogTest {
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * JUnit makes a fresh instance for each test method, so each test gets a new slug and key and
     * never sees another test's event, posts, reactions or votes.
     */
    private val slug = "event-${UUID.randomUUID()}"
    private val key = "key-${UUID.randomUUID()}"
    /**
     * Team A, ARS, leads team B, CHE, 2 to 1. The null images mean no photo is fetched.
     */
    private val scores = Scores("match", Team("team-a", null, "ARS", 2), Team("team-b", null, "CHE", 1))

    /**
     * The default event shows ten posts a page, has voting on and has one score card. Its
     * publisher id, write-key, serves as the analytics write key.
     */
    private fun event(eventInfo: EventInfo = EventInfo(key = key, autoScore = true, pagination = 10, voting = true, scores = listOf(scores))) {
        firestore.collection("publishers").document(PUBLISHER).collection("events").document(slug)
            .set(Live(eventInfo, Publisher("write-key")), SetOptions.merge())
    }

    /**
     * The extra fields are added last, so a pair such as "text" to "Changed" replaces the default
     * text. Every post starts with reactions 1, 2 and 3.
     */
    private fun post(id: String, priority: Int, createdAt: Int, vararg fields: Pair<String, Any>) {
        firestore.collection("events").document(key).collection("play-by-play").document(id).set(
            mapOf("key" to id, "publisherId" to PUBLISHER, "text" to "Post $id", "reactions" to Reactions(1, 2, 3),
                "priority" to priority, "createdAt" to createdAt) + fields,
            SetOptions.merge()
        )
    }

    /**
     * The current user's reactions for this event, as strings such as "p1 poll/1".
     */
    private fun reactions() = firestore.collection("reactions").whereEqualTo("eventId", key).get().result.documents
        .filter { it.data?.get("userId") == Analytics.userId() }
        .map { "${it.data?.get("itemId")} ${it.data?.get("reaction")}" }

    /**
     * setup() takes the activity through create, start and resume, so the LiveBlog has already
     * been started when this returns.
     */
    private fun launch(eventSlug: String = slug): ActivityController<ExampleActivity> = Robolectric.buildActivity(
        ExampleActivity::class.java,
        Intent().putExtra("publisherSlug", PUBLISHER).putExtra("eventSlug", eventSlug)
    ).setup()

    /**
     * Collects every LiveBlogViewData the LiveBlog posts after this call, observed with the
     * activity as owner.
     */
    private fun ExampleActivity.states() = mutableListOf<LiveBlogViewData>().also { states ->
        liveBlog.loadingState.observe(this) { states += it }
    }

    /** Runs the main looper, with its animations, until the list diffs done off it have landed too. */
    private fun settle() = repeat(10) {
        // Each pass runs the main-looper tasks due within one more second, animations included.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Gives background work, such as list diffing, time to post its results back before the
        // next pass.
        Thread.sleep(20)
    }

    private fun LiveBlog.rows(): List<View> {
        // Settling first lets pending Firestore results and diffs reach the adapters before the
        // layout pass.
        settle()
        // The tall bound lets every row be laid out, so childCount covers the whole list in these
        // small tests.
        measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.AT_MOST))
        layout(0, 0, 480, measuredHeight)
        val list = findViewById<RecyclerView>(R.id.live_blog_recycler_view)
        // Children come in adapter order: the header, then the posts, then the more row.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The text of each post row, basic or poll. Header and more rows have no such text and are
     * skipped.
     */
    private fun List<View>.postTexts() = mapNotNull {
        (it.findViewById<TextView?>(R.id.basic_card_text_view_text) ?: it.findViewById<TextView?>(R.id.poll_card_text_view_text))?.text?.toString()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Abbreviation, score, percentage, count and vote button of a team of the header. */
    private fun View.team(team: Int, button: Int) = findViewById<View>(team).let {
        // Indexes: 0 is the abbreviation, 1 the score, 2 the percentage, 3 the count and 4 the
        // button text.
        listOf(
            it.text(R.id.simple_livescore_card_team_abbreviation), it.text(R.id.simple_livescore_card_team_score),
            it.text(R.id.simple_livescore_card_team_percentage), it.text(R.id.simple_livescore_card_team_count), text(button)
        )
    }

    private fun View.teamA() = team(R.id.simple_livescore_card_team_a, R.id.simple_livescore_card_button_vote_team_a)
    private fun View.teamB() = team(R.id.simple_livescore_card_team_b, R.id.simple_livescore_card_button_vote_team_b)

    private fun option(row: View, index: Int) = row.findViewById<LinearLayout>(R.id.poll_card_linear_layout_options).getChildAt(index)

    /**
     * Messages logged by Analytics.track; each one starts with the event's name.
     */
    private fun tracked() = ShadowLog.getLogsForTag(Analytics::class.java.name).map { it.msg }

    @Test
    fun loadsTheEventWithTheUsersEarlierReactionsAndVote() {
        event()
        val empty = launch().get()
        // A first launch with no posts still finishes loading and hides the progress bar.
        empty.liveBlog.rows()
        assertEquals(View.GONE, empty.findViewById<View>(R.id.live_blog_progress).visibility)

        // The expected order puts higher priority first and then newer createdAt: p2, then p3, p1
        // and p5. p4 carries a card and is not shown.
        post("p1", priority = 1, createdAt = 1)
        post("p2", priority = 2, createdAt = 2)
        post("p3", priority = 1, createdAt = 3)
        post("p4", priority = 3, createdAt = 4, "card" to mapOf("type" to "image"))
        post("p5", priority = 1, createdAt = 0, "poll" to Poll(mapOf("0" to Option("Yes"), "1" to Option("No"))))
        // The user's earlier reactions: a thumbs up on p1 and option 1 of p5's poll.
        for ((itemId, reaction) in listOf("p1" to "thumbs_up", "p5" to "poll/1")) {
            firestore.collection("reactions").document().set(
                mapOf("reaction" to reaction, "itemId" to itemId, "eventId" to key, "userId" to Analytics.userId()),
                SetOptions.merge()
            )
        }
        val votes = RealTimeData.instance().voteRepository
        // One vote each, with the user's vote on B. So each team shows 50% and 1 vote, and only
        // B's button reads Voted.
        votes.sendVote(PlayerVote.PLAYER_A, key, null, "match", "someone-else", {}, {})
        votes.sendVote(PlayerVote.PLAYER_B, key, null, "match", Analytics.userId(), {}, {})

        // A second launch picks up the posts, reactions and votes written above.
        val rows = launch().get().liveBlog.rows()

        assertEquals(listOf("ARS", "2", "50%", "1 votes", "Vote"), rows[0].teamA())
        assertEquals(listOf("CHE", "1", "50%", "1 votes", "Voted"), rows[0].teamB())
        assertEquals("Total votes: 2", rows[0].text(R.id.simple_livescore_card_text_view_total))
        assertEquals(listOf("Post p2", "Post p3", "Post p1", "Post p5"), rows.postTexts())
        // rows[3] is p1, after the header, p2 and p3.
        assertTrue(rows[3].findViewById<View>(R.id.basic_card_text_view_thumbs_up).isSelected)
        assertFalse(rows[1].findViewById<View>(R.id.basic_card_text_view_thumbs_up).isSelected)
        // p5's poll shows the earlier option 1 as selected and disables every option.
        assertTrue(option(rows[4], 1).isSelected)
        assertFalse(option(rows[4], 0).isEnabled)
    }

    @Test
    fun startBeforeConfigureThrows() {
        val activity = launch().get()
        // Reads LiveBlog's static application field, which ExampleApplication set through
        // configure(), then clears it so LiveBlog acts as if configure() never ran.
        val field = LiveBlog::class.java.getDeclaredField("application").apply { isAccessible = true }
        val application = field.get(null)
        field.set(null, null)

        try {
            // start() must throw IllegalAccessException while that field is null.
            assertThrows(IllegalAccessException::class.java) { LiveBlog(activity).start(PUBLISHER, slug) }
        } finally {
            // Restored so that later tests in the same process still find LiveBlog configured.
            field.set(null, application)
        }
    }

    @Test
    fun anUnknownEventOrOneWithoutAKeyShowsRetry() {
        // With null no event document exists at all; EventInfo(key = null) gives an event without
        // a key.
        for (eventInfo in listOf(null, EventInfo(key = null))) {
            eventInfo?.let { event(it) }
            val activity = launch().get()
            val states = activity.states()
            activity.liveBlog.rows()

            // Either case must post exactly one ERROR_CACHE and show the retry button.
            assertEquals(listOf(LiveBlogState.ERROR_CACHE), states.map { it.state })
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.live_button_retry).visibility)
        }
    }

    @Test
    fun retryLoadsTheEventAgain() {
        // Launched before the event exists, so loading fails and the retry button shows.
        val activity = launch().get()
        activity.liveBlog.rows()
        event()
        post("p1", priority = 1, createdAt = 1)

        // Retry loads the event written in the meantime, shows its post and hides itself.
        activity.findViewById<View>(R.id.live_button_retry).performClick()

        assertEquals(listOf("Post p1"), activity.liveBlog.rows().postTexts())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.live_button_retry).visibility)
    }

    @Test
    fun showsChangesWhileResumed() {
        // The official event's external id names the livescores document whose changes update the
        // header.
        event(EventInfo(key = key, autoScore = true, scores = listOf(scores), officialEvent = OfficialEvent("official-$key")))
        post("p1", priority = 1, createdAt = 1)
        val controller = launch()
        val liveBlog = controller.get().liveBlog
        liveBlog.rows()

        post("p2", priority = 1, createdAt = 2)
        // Same key, so the row is expected to update in place rather than be added.
        post("p1", priority = 1, createdAt = 1, "text" to "Changed")
        val liveScore = firestore.collection("livescores").document("official-$key")
        liveScore.set(scores.copy(teamA = scores.teamA?.copy(score = 3)), SetOptions.merge())
        var rows = liveBlog.rows()
        assertEquals(listOf("Post p2", "Changed"), rows.postTexts())
        assertEquals("3", rows[0].teamA()[1])

        // A post written while paused must not appear.
        controller.pause()
        post("p3", priority = 1, createdAt = 3)
        assertEquals(listOf("Post p2", "Changed"), liveBlog.rows().postTexts())

        // On resume the missed p3 appears on top, and the new score of 4 reaches the header.
        controller.resume()
        liveScore.set(scores.copy(teamA = scores.teamA?.copy(score = 4)), SetOptions.merge())
        rows = liveBlog.rows()
        assertEquals(listOf("Post p3", "Post p2", "Changed"), rows.postTexts())
        assertEquals("4", rows[0].teamA()[1])

        val lifecycle = controller.get().lifecycle as LifecycleRegistry
        val observers = lifecycle.observerCount
        // After destroy the lifecycle must have one observer fewer, and a later post must leave
        // the adapter at its three posts.
        controller.pause().stop().destroy()
        assertEquals(observers - 1, lifecycle.observerCount)
        post("p4", priority = 1, createdAt = 4)
        assertEquals(3, liveBlog.liveBlogAdapterBasicCard.itemCount)
    }

    @Test
    fun listenerErrorsPostErrorStreaming() {
        event()
        post("p1", priority = 1, createdAt = 1)
        val activity = launch().get()
        val states = activity.states()
        activity.liveBlog.rows()

        // The listeners are built directly and handed errors as Firestore would deliver them.
        LiveBlogStreamingListener(activity.liveBlog, key, 10, null)
            .onEvent(null, FirebaseFirestoreException("denied", IllegalStateException("no access")))
        settle()
        LiveBlogPostsRealtimeListener(activity.liveBlog, key).onEvent(null, FirebaseFirestoreException("denied"))
        settle()

        assertEquals(listOf(LiveBlogState.ERROR_STREAMING, LiveBlogState.ERROR_STREAMING), states.map { it.state })
        // The first state carries the message of the exception's cause, and the second a fixed
        // text.
        assertEquals(listOf("no access", "There was a problem retrieving data!"), states.map { it.error?.message })
        // Streaming errors also bring back the retry button.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.live_button_retry).visibility)
    }

    @Test
    fun moreShowsMorePostsThanThePageSize() {
        event(EventInfo(key = key, pagination = 2))
        for (index in 1..3) post("p$index", priority = 1, createdAt = index)
        val liveBlog = launch().get().liveBlog
        val rows = liveBlog.rows()
        // A page size of 2 shows the two newest posts.
        assertEquals(listOf("Post p3", "Post p2"), rows.postTexts())

        // More loads the next page, which adds p1.
        rows.last().findViewById<View>(R.id.live_blog_view_holder_more_button_more).performClick()

        assertEquals(listOf("Post p3", "Post p2", "Post p1"), liveBlog.rows().postTexts())
    }

    @Test
    fun reactionsAreWrittenAndCounted() {
        event()
        post("p1", priority = 1, createdAt = 1)
        post("p2", priority = 2, createdAt = 2)
        val liveBlog = launch().get().liveBlog
        // rows[1] is p2, which has priority 2, and rows[2] is p1.
        val rows = liveBlog.rows()

        rows[2].findViewById<View>(R.id.basic_card_text_view_thumbs_up).performClick()
        rows[1].findViewById<View>(R.id.basic_card_text_view_thumbs_down).performClick()
        rows[2].findViewById<View>(R.id.basic_card_text_view_claps).performClick()
        val after = liveBlog.rows()

        // Each tap adds one to the post's starting counts of 1, 2 and 3. p1's thumbs up goes to 2
        // and its claps to 4, and p2's thumbs down goes to 3.
        assertEquals(listOf("Thumbs up 2", "Thumbs down 2", "Claps 4"), listOf(
            after[2].text(R.id.basic_card_text_view_thumbs_up), after[2].text(R.id.basic_card_text_view_thumbs_down),
            after[2].text(R.id.basic_card_text_view_claps)
        ))
        assertEquals("Thumbs down 3", after[1].text(R.id.basic_card_text_view_thumbs_down))
        assertTrue(after[2].findViewById<View>(R.id.basic_card_text_view_thumbs_up).isSelected)
        assertTrue(after[1].findViewById<View>(R.id.basic_card_text_view_thumbs_down).isSelected)
        // Reaction values are compared only up to their first slash; all three taps must be stored
        // for this user.
        assertEquals(setOf("p1 thumbs_up", "p2 thumbs_down", "p1 clap"), reactions().map { it.substringBefore("/") }.toSet())

        // A new launch selects p2's thumbs down again from the stored reaction.
        val reloaded = launch().get().liveBlog.rows()
        assertTrue(reloaded[1].findViewById<View>(R.id.basic_card_text_view_thumbs_down).isSelected)
    }

    @Test
    fun aPollVoteIsWrittenShownAndTracked() {
        event()
        post("p1", priority = 1, createdAt = 1, "poll" to Poll(mapOf("0" to Option("Yes"), "1" to Option("No"))))
        val liveBlog = launch().get().liveBlog
        val rows = liveBlog.rows()

        // Taps No, option index 1, on p1's poll.
        option(rows[1], 1).performClick()

        // The vote disables the options, stores poll/1 and tracks Poll Voted with the option's
        // title and the post's key.
        assertFalse(option(liveBlog.rows()[1], 0).isEnabled)
        assertEquals(listOf("p1 poll/1"), reactions())
        assertTrue(tracked().any { it.startsWith("Poll Voted") && "option=No" in it && "pollId=p1" in it })
    }

    @Test
    fun aTeamVoteShowsTheTotalsAndIsKept() {
        event()
        post("p1", priority = 1, createdAt = 1)
        // Another user votes for B first, so the user's vote for A splits the total 1 to 1.
        RealTimeData.instance().voteRepository.sendVote(PlayerVote.PLAYER_B, key, null, "match", "someone-else", {}, {})
        val liveBlog = launch().get().liveBlog
        liveBlog.rows()[0].findViewById<View>(R.id.simple_livescore_card_button_vote_team_a).performClick()

        val rows = liveBlog.rows()
        assertEquals(listOf("ARS", "2", "50%", "1 votes", "Voted"), rows[0].teamA())
        assertEquals("50%", rows[0].teamB()[2])
        assertEquals("Total votes: 2", rows[0].text(R.id.simple_livescore_card_text_view_total))
        // The tracked event names the chosen team by its id.
        assertTrue(tracked().any { it.startsWith("Team Voted") && "teamId=team-a" in it })

        // A new launch reads the vote back, so A's button still says Voted.
        assertEquals("Voted", launch().get().liveBlog.rows()[0].teamA()[4])
    }

    @Test
    fun everyClickReachesTheHost() {
        event()
        // p1 has priority 2 and comes first, with the poll post p2 second, so the rows are the
        // header, p1, p2 and more.
        post("p1", priority = 2, createdAt = 1)
        post("p2", priority = 1, createdAt = 1, "poll" to Poll(mapOf("0" to Option("Yes"))))
        val activity = launch().get()
        val rows = activity.liveBlog.rows()

        rows[1].findViewById<View>(R.id.basic_card_text_view_thumbs_up).performClick()
        option(rows[2], 0).performClick()
        rows[3].findViewById<View>(R.id.live_blog_view_holder_more_button_more).performClick()
        rows[0].findViewById<View>(R.id.simple_livescore_card_button_vote_team_b).performClick()

        // Positions count within each row's own adapter: the first post is 0, the poll post is 1
        // with option 0, and the more row and the header are both 0.
        assertEquals(listOf(
            "${R.id.basic_card_text_view_thumbs_up} 0", "${R.id.poll_card_view_holder_option} 1 0",
            "${R.id.live_blog_view_holder_more_button_more} 0", "${R.id.simple_livescore_card_button_vote_team_b} 0"
        ), activity.clicks)
    }

    @Test
    fun instanceStateKeepsThePageSizeTheSlugsAndTheEvent() {
        // One post a page, so tapping more shows two posts.
        event(EventInfo(key = key, pagination = 1))
        for (index in 1..3) post("p$index", priority = 1, createdAt = index)
        val activity = launch().get()
        activity.liveBlog.rows().last().findViewById<View>(R.id.live_blog_view_holder_more_button_more).performClick()
        // Android saves view state only for views that have an id, so both the saved and the
        // restored LiveBlog get id 1.
        activity.liveBlog.id = 1
        val container = SparseArray<android.os.Parcelable>()
        activity.liveBlog.saveHierarchyState(container)
        // The Parcel round trip sends the saved state, event included, through writeToParcel and
        // createFromParcel.
        val parcel = Parcel.obtain()
        parcel.writeSparseArray(container as SparseArray<Any>)
        parcel.setDataPosition(0)

        val restored = LiveBlog(activity).apply { id = 1 }
        restored.restoreHierarchyState(parcel.readSparseArray(LiveBlog::class.java.classLoader))
        restored.onResume()

        // Two posts show, so the page size grown by more survives the round trip.
        assertEquals(listOf("Post p3", "Post p2"), restored.rows().postTexts())
        // The stored event now has pagination 3. Retry reloads it through the restored slugs and
        // shows all three posts.
        firestore.collection("publishers").document(PUBLISHER).collection("events").document(slug)
            .set(mapOf("eventInfo" to EventInfo(key = key, pagination = 3)), SetOptions.merge())
        restored.findViewById<View>(R.id.live_button_retry).performClick()
        assertEquals(listOf("Post p3", "Post p2", "Post p1"), restored.rows().postTexts())
    }

    @Test
    fun votesAreCountedOneAUser() {
        val repository = RealTimeData.instance().voteRepository
        var total: TotalVote? = null
        var votes: Votes? = null
        // u1 votes twice, and the second vote replaces the first. That leaves u1 on B, u2 on B and
        // u3 on A.
        for ((user, player) in listOf("u1" to PlayerVote.PLAYER_A, "u2" to PlayerVote.PLAYER_B, "u3" to PlayerVote.PLAYER_A, "u1" to PlayerVote.PLAYER_B)) {
            repository.sendVote(player, key, "unique-$key", "match", user, { total = it }, {})
            settle()
        }
        repository.loadVotes(key, "unique-$key", "u1", { votes = it }, {})
        settle()

        // There are 3 voters: A has 1 vote, a third, and B has 2, two thirds. total comes from
        // u1's last sendVote.
        assertEquals(TotalVote(3, PlayerStats(1, 100F / 3), PlayerStats(2, 200F / 3)), total)
        assertEquals(Votes("player2", total), votes)
        assertEquals(PlayerVote.PLAYER_B, PlayerVote.safeValueOf(votes?.userVote))
        assertNull(PlayerVote.safeValueOf("player3"))
    }

    @Test
    fun pollReactionsAndSortsAreParsed() {
        assertEquals("3", RegexManager.extractItem("poll/(\\d+)", "poll/3", 1))
        assertNull(RegexManager.extractItem("poll/(\\d+)", "thumbs_up", 1))
        assertNull(RegexManager.extractItem("poll/(\\d+)", null, 1))

        // Names match ignoring case; null and unknown names fall back to NEWEST, which is
        // DESCENDING.
        assertEquals(Query.Direction.ASCENDING, OrderBy.normalize(OrderBy.normalize("oldest")))
        assertEquals(Query.Direction.DESCENDING, OrderBy.normalize(OrderBy.normalize("newest")))
        assertEquals(Query.Direction.DESCENDING, OrderBy.normalize(OrderBy.normalize(null)))
        assertEquals(Query.Direction.DESCENDING, OrderBy.normalize(OrderBy.normalize("sideways")))
    }

    private companion object {
        /**
         * Every event in these tests lives under this publisher slug.
         */
        const val PUBLISHER = "publisher"
    }
}
