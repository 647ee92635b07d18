/*
 * Drives the Director screen inside a logged-in main activity. It waits for the scene grid's first
 * load, taps scenes and layer rows, and checks the station frames each action produces. It then
 * pages the grid by scrolling and pulling against the shared server data. The view getters look
 * the fragment's views up on every access, so they always follow the view the fragment holds now.
 * layout() must run after each click or scroll so that RecyclerView and ListView have laid out
 * their children before they are looked up.
 */
package com.obratec.helper.ui.director

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonArray
import com.obratec.helper.LoggedInMain
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.helper.DirectorSceneAdapt
import com.obratec.helper.model.event.LoginOutEvent
import com.obratec.helper.model.event.LoginSuccEvent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The Director's scene grid, paged from the server, and the chosen scene's layer rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DirectorTest {
    private lateinit var main: LoggedInMain
    private val view get() = main.fragment<DirectorFragment>().requireView()
    private val grid get() = view.findViewById<RecyclerView>(R.id.direction_recyclerView)
    private val scenes get() = grid.adapter as DirectorSceneAdapt
    private val layers get() = view.findViewById<ListView>(R.id.layer_listView)

    @Before fun setUp() {
        TestEnv.setUp()
        main = LoggedInMain()
    }

    @After fun tearDown() = main.close()

    @Test fun chosenSceneShowsItsLayersAndTheirActionsReachTheStation() {
        // The first page holds all 13 scenes the server starts with, and the later asserts index
        // into it.
        TestEnv.waitFor { scenes.data.size == 13 }
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(view.resources.getDimensionPixelSize(R.dimen.updated_recycler_view_height),
            view.findViewById<View>(R.id.direction_swipeRefreshLayout).layoutParams.height)

        // Without this pass, findViewHolderForAdapterPosition returns null for a position that is
        // not yet laid out, and the !! fails.
        layout()
        grid.findViewHolderForAdapterPosition(9)!!.itemView.performClick()  // scene 110: HDMI, PDF, hidden pendant
        layout()
        assertEquals(listOf("16:110"), main.sent(1))
        // Only the tenth entry, the one tapped, is marked; every earlier scene stays at 0.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 1), scenes.data.take(10).map { it.isSelect })
        assertEquals(listOf("HDMI", "PDF", "挂件"), rows().map { it.findViewById<TextView>(R.id.layer_titlelabel).text })

        // the visible PDF row goes by its own state, not by the hidden row drawn after it
        layers.performItemClick(rows()[1], 1, 1)
        layout()
        // Each control on the PDF row sends its own frame. The asserted list holds the item
        // click's frame first, then one frame per tap in tap order.
        row(1, R.id.layer_left).performClick()
        row(1, R.id.layer_right).performClick()
        row(1, R.id.layer_automic).performClick()
        row(1, R.id.layer_show).performClick()
        assertEquals(listOf("65:110,0,1,0", "17:1", "17:2", "19:1", "39:110,0,1,0,0"), main.sent(5))
    }

    @Test fun scrollingToTheEndLoadsTheNextPageAndPullingReloadsTheFirst() {
        TestEnv.waitFor { scenes.data.size == 13 }
        val all = TestEnv.api.data.scenes
        val extra = JsonArray().apply {
            // Fifty copies cycle through the 13 originals (i % 13) and get ids 201 to 250, so the
            // server list grows to 63 entries with distinct ids.
            for (i in 1..50) add(all[i % 13].deepCopy().asJsonObject.apply { addProperty("id", 200 + i) })
        }
        all.addAll(extra)
        val ids = all.map { it.asJsonObject.get("id").asInt }
        try {
            // A reload fetches page one, which now stops at 30 of the 63.
            pull()
            TestEnv.waitFor { scenes.data.size == 30 }
            layout()
            // a drag to the end that goes on while the next page loads asks for it once
            grid.scrollBy(0, 100000)
            // The small back-and-forth scroll fires more scroll events while the second page is
            // still loading.
            grid.scrollBy(0, -1)
            grid.scrollBy(0, 1)
            TestEnv.waitFor { scenes.data.size >= 60 }
            // Gives a second request time to land; a duplicate page would make the list 90 long
            // and fail the exact match below.
            Thread.sleep(300)
            layout()
            // Two pages append in server order: the 13 original ids followed by 201 to 247.
            assertEquals(ids.take(60), scenes.data.map { it.id })

            // after a logout and a new login the list starts from the first page
            EventBus.getDefault().post(LoginOutEvent())
            EventBus.getDefault().post(LoginSuccEvent())
            TestEnv.waitFor { scenes.data.size == 30 }
            assertEquals(ids.take(30), scenes.data.map { it.id })
            // A pull after that yields 30 again, not 60, so the refresh replaces the list instead
            // of extending it.
            pull()
            TestEnv.waitFor { scenes.data.size == 30 }
        } finally {
            // Every test shares the server's scene array, so the copies are removed even when an
            // assert fails. Their unique ids make each removal match only a copy.
            extra.forEach { all.remove(it) }
        }
    }

    @Test fun stationFramesAfterTheDirectorIsGoneReachNoDeadView() {
        TestEnv.waitFor { scenes.data.size == 13 }
        // commitNow removes the fragment synchronously, so its view is gone before any frame
        // arrives.
        main.activity.supportFragmentManager.beginTransaction().remove(main.fragment<DirectorFragment>()).commitNow()
        TestEnv.push.sendCommand(main.invite, 16, "103")
        TestEnv.push.sendStatus(main.invite, 0x3C)
        // The toast shows only if the frames were handled after the fragment left; a crash on its
        // old view would end the test first.
        main.until { TestEnv.lastToast() == "直播机连接已断开" }
    }

    private fun pull() {
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.direction_swipeRefreshLayout)
        // SwipeRefreshLayout keeps its listener in a private field, which is read here by
        // reflection.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Advances the main looper's clock by 100 ms, running the layout passes and delayed posts
     * queued in that span.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Covers only the attached children, the rows currently laid out, not every adapter item.
     */
    private fun rows(): List<View> = (0 until layers.childCount).map { layers.getChildAt(it) }

    private fun row(i: Int, id: Int): View = rows()[i].findViewById(id)
}
