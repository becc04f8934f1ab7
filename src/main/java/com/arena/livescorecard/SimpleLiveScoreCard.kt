/*
 * Shows a two-team live score card with a vote button for each team and a line for the total
 * votes. The teamA…, teamB…, enableVote and totalVote setters only store values. build() then
 * writes every stored value into the views in one pass, so the setters can come in any order but
 * nothing shows until build() runs. Both vote buttons share the one listener given to click().
 * Each button carries its team's id as its tag, so that listener can tell the teams apart. Photos
 * load on a thread pool shared by every card and are handed back to the main thread.
 */
package com.arena.livescorecard

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import im.arena.liveblog.R
import java.net.URL
import java.util.concurrent.Executors

/**
 * Live score card: per team its photo, abbreviation, score, vote percentage and vote count, a vote
 * button for each team and the total votes. The setters keep their values and build() shows them.
 */
class SimpleLiveScoreCard @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    LinearLayout(context, attributeSet) {

    companion object {
        /**
         * Shared by every card, so no card ever fetches a photo on the main thread. A cached pool
         * reuses idle threads for later loads and lets unused ones end.
         */
        private val photoLoader = Executors.newCachedThreadPool()
    }

    /**
     * Inner class, so build() can read the card's voteEnabled and context. It holds one team's
     * values until build() copies them into that team's views, which are looked up inside the
     * team's own container.
     */
    private inner class Team(view: View, val button: AppCompatButton) {
        private val photoView: ImageView = view.findViewById(R.id.simple_livescore_card_team_photo)
        private val abbreviationView: TextView = view.findViewById(R.id.simple_livescore_card_team_abbreviation)
        private val scoreView: TextView = view.findViewById(R.id.simple_livescore_card_team_score)
        private val percentageView: TextView = view.findViewById(R.id.simple_livescore_card_team_percentage)
        private val countView: TextView = view.findViewById(R.id.simple_livescore_card_team_count)

        var id: String? = null
        var photo: String? = null
        var abbreviation: String? = null
        /**
         * Null values fall back in build(): a missing score shows "-", and a missing percentage or
         * count shows 0.
         */
        var score: Int? = null
        var percentage: Float? = null
        var count: Int? = null
        var voted = false

        fun build() {
            abbreviationView.text = abbreviation
            scoreView.text = score?.toString() ?: "-"
            // The percentage goes through the string's format argument as a Float, with 0F when
            // none was set.
            percentageView.text = context.getString(R.string.simple_livescore_card_percentage, percentage ?: 0F)
            countView.text = context.getString(R.string.simple_livescore_card_count, count ?: 0)
            // Both teams follow the one card-wide flag, so voting is on or off for the whole card.
            button.isEnabled = voteEnabled
            // The selected state and the label both follow voted, so a voted team reads Voted and
            // the other reads Vote.
            button.isSelected = voted
            button.setText(if (voted) R.string.simple_livescore_card_voted else R.string.simple_livescore_card_vote)
            // The shared click listener reads the team id from the clicked button's tag.
            button.tag = id
            // Runs on every build() but returns early for an unchanged URL, so rebuilding the card
            // costs no new fetch.
            loadPhoto()
        }

        /**
         * Loads the photo off the main thread; the placeholder stays until then, or when it
         * cannot be loaded.
         */
        private fun loadPhoto() {
            val url = photo
            // The photo view's tag remembers the last requested URL. A null or empty URL, or one
            // already requested, leaves the current image in place.
            if (url.isNullOrEmpty() || photoView.tag == url) return
            // Set before the fetch starts, so a later build() with another URL replaces it, and
            // the older result is dropped when it lands.
            photoView.tag = url

            photoLoader.execute {
                // Any failure, whether network or decoding, gives null. decodeStream also returns
                // null for data it cannot decode.
                val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
                // post moves the bitmap onto the main thread. The tag check there drops the bitmap
                // when a newer URL was requested in the meantime.
                if (bitmap != null) photoView.post { if (photoView.tag == url) photoView.setImageBitmap(bitmap) }
            }
        }
    }

    /**
     * Off until enableVote(true) is called; enableVote(null) also turns voting off.
     */
    private var voteEnabled = false
    private var totalVote: Int? = null

    private val teamA: Team
    private val teamB: Team
    private val totalView: TextView

    init {
        orientation = VERTICAL
        // Inflating with this card as root attaches the layout's views directly under it, stacked
        // vertically.
        inflate(context, R.layout.simple_livescore_card, this)

        // Each Team is given its own container plus a vote button found at card level, so both
        // teams can use the same child ids inside their containers.
        teamA = Team(findViewById(R.id.simple_livescore_card_team_a), findViewById(R.id.simple_livescore_card_button_vote_team_a))
        teamB = Team(findViewById(R.id.simple_livescore_card_team_b), findViewById(R.id.simple_livescore_card_button_vote_team_b))
        totalView = findViewById(R.id.simple_livescore_card_text_view_total)
    }

    /**
     * Sets the listener of both vote buttons.
     */
    fun click(listener: OnClickListener) {
        teamA.button.setOnClickListener(listener)
        teamB.button.setOnClickListener(listener)
    }

    fun teamAId(id: String?) { teamA.id = id }
    fun teamAPhoto(url: String?) { teamA.photo = url }
    fun teamAAbbreviation(abbreviation: String?) { teamA.abbreviation = abbreviation }
    fun teamAScore(score: Int?) { teamA.score = score }
    fun teamAPercentage(percentage: Float?) { teamA.percentage = percentage }
    fun teamACount(count: Int?) { teamA.count = count }
    fun teamAVoted(voted: Boolean) { teamA.voted = voted }

    fun teamBId(id: String?) { teamB.id = id }
    fun teamBPhoto(url: String?) { teamB.photo = url }
    fun teamBAbbreviation(abbreviation: String?) { teamB.abbreviation = abbreviation }
    fun teamBScore(score: Int?) { teamB.score = score }
    fun teamBPercentage(percentage: Float?) { teamB.percentage = percentage }
    fun teamBCount(count: Int?) { teamB.count = count }
    fun teamBVoted(voted: Boolean) { teamB.voted = voted }

    fun enableVote(enable: Boolean?) { voteEnabled = enable == true }
    fun totalVote(total: Int?) { totalVote = total }

    /**
     * Builds both teams before the total line. A missing total shows 0.
     */
    fun build() {
        teamA.build()
        teamB.build()
        totalView.text = context.getString(R.string.simple_livescore_card_total, totalVote ?: 0)
    }
}
