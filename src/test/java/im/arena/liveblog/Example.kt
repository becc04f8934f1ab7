/*
 * Host code for the tests. The application configures LiveBlog once at startup. The activity shows
 * a LiveBlog started with the slugs from its intent and records every click in clicks, as "viewId
 * position" or "viewId parent child".
 */
package im.arena.liveblog

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The README's example: the host's part. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LiveBlog.configure(this)
    }
}

class ExampleActivity : AppCompatActivity(), LiveBlogCallback {
    lateinit var liveBlog: LiveBlog
    val clicks = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets an AppCompat theme before super.onCreate, as AppCompatActivity requires for the
        // views it inflates.
        setTheme(R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)

        liveBlog = LiveBlog(this)
        setContentView(liveBlog)
        // Both extras must be present, or the !! throws.
        liveBlog.start(intent.getStringExtra("publisherSlug")!!, intent.getStringExtra("eventSlug")!!, this, this)
    }

    override fun onItemClick(view: View?, position: Int) {
        clicks += "${view?.id} $position"
    }

    override fun onItemClick(view: View?, positionParent: Int, positionChild: Int) {
        clicks += "${view?.id} $positionParent $positionChild"
    }
}
