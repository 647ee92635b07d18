/*
 * Works against a logged-in main screen on the Control tab with the template panel open. It also
 * works against TestEnv.api's stored barrage list for one user, emptied before and after each
 * test. One test adds, selects, sends, edits and deletes a template, checking both the shown list
 * and the stored JSON. Another checks the refusals for a missing selection or text, the
 * instant-text counter and the bytes of the sent frame. A third checks pages of 30, appending on
 * scroll, reloading on pull, and a reply arriving after the fragment is removed.
 */
package com.obratec.helper.ui.control

import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import io.reactivex.plugins.RxJavaPlugins
import com.obratec.helper.LoggedInMain
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.helper.BarrageAlertDialog
import com.obratec.helper.model.YYBarrageModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Control tab's barrage templates: list, select, send, add, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class BarrageTest {
    /**
     * Read fresh on each access, so assertions see what the app's requests wrote.
     */
    private val stored get() = TestEnv.api.users.getValue("13800138000").barrages
    private lateinit var main: LoggedInMain
    private val control get() = main.fragment<ControlFragment>()
    private val list get() = control.requireView().findViewById<ListView>(R.id.barrage_listView)
    /**
     * Contents in adapter order, including rows not currently laid out.
     */
    private val shown get() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as YYBarrageModel).content }

    @Before fun setUp() {
        TestEnv.setUp()
        stored.clear()
        main = LoggedInMain()
        main.activity.findViewById<View>(R.id.llc_2).performClick()
        // Opens the template panel, where every test starts.
        click(R.id.template_message_btn)
    }

    @After fun tearDown() {
        main.close()
        stored.clear()
    }

    @Test fun addSelectSendEditAndDeleteATemplate() {
        click(R.id.control_add_bottom_view)
        val add = ShadowAlertDialog.getLatestAlertDialog()
        add.findViewById<EditText>(R.id.add_barrage_input_textView).setText("欢迎来到直播间")
        add.findViewById<View>(R.id.add_barrage_time_select_btn).performClick()
        // The second entry of the duration list, stored as duration 5 as checked below.
        add.findViewById<ListView>(R.id.add_barrage_time_listView).let { it.performItemClick(it, 1, 1) }
        add.findViewById<View>(R.id.add_barrage_confirm_btn).performClick()
        // Waits until the list shows only the new template.
        main.until { shown == listOf("欢迎来到直播间") }
        assertEquals("添加成功", TestEnv.lastToast())
        assertEquals(5, stored[0].get("duration").asInt)

        select(0)
        click(R.id.time_select_btn)
        // The third entry of the instant duration list sets the label to 10S.
        control.requireView().findViewById<ListView>(R.id.instant_time_listView).let { it.performItemClick(it, 2, 2) }
        assertEquals("10S", text(R.id.barrage_time_label))
        click(R.id.control_send_bottom_view)
        // The command pairs 59 with the 10 of the chosen duration and the text after ',,,'.
        assertEquals(listOf("59:10,,,欢迎来到直播间"), main.sent(1))

        click(R.id.control_edit_btn)
        // The edit screen is a child fragment under the EditFragment tag; saving removes it, which
        // the next until also waits for.
        val edit = control.childFragmentManager.findFragmentByTag("EditFragment")!!.requireView()
        assertEquals("欢迎来到直播间", edit.findViewById<EditText>(R.id.edit_input_textView).text.toString())
        edit.findViewById<EditText>(R.id.edit_input_textView).setText("欢迎关注")
        edit.findViewById<View>(R.id.navi_bar_right).performClick()
        main.until { shown == listOf("欢迎关注") && control.childFragmentManager.findFragmentByTag("EditFragment") == null }
        assertEquals("修改成功", TestEnv.lastToast())
        assertEquals("欢迎关注", stored[0].get("content").asString)

        click(R.id.control_delete_btn)
        main.until { shown.isEmpty() }
        assertEquals("删除成功", TestEnv.lastToast())
        assertTrue(stored.isEmpty())
        // Deleting the selected template also clears the adapter's selection.
        assertNull(control.controlBarrageAdapt.selectBarrageModel)
    }

    @Test fun nothingSelectedOrTypedIsRefusedAndInstantTextIsCountedAndSent() {
        // Counts from here so earlier toasts are excluded.
        val toasts = ShadowToast.shownToastCount()
        for (id in listOf(R.id.control_send_bottom_view, R.id.control_edit_btn, R.id.control_delete_btn)) click(id)
        // Each of the three buttons toasts once when nothing is selected.
        assertEquals(toasts + 3, ShadowToast.shownToastCount())
        assertEquals("请选中一个弹幕", TestEnv.lastToast())
        click(R.id.control_add_bottom_view)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.add_barrage_confirm_btn).performClick()
        assertEquals("请输入弹幕内容", TestEnv.lastToast())
        assertTrue(stored.isEmpty())
        // The same dialog opens again after it was closed.
        BarrageAlertDialog(main.activity).apply { show(); closeDialog(); show() }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        click(R.id.instant_message_btn)
        click(R.id.instant_send_btn)
        assertEquals("请输入内容", TestEnv.lastToast())
        control.requireView().findViewById<EditText>(R.id.instant_input_textView).setText("好".repeat(60))
        // Sixty characters give 50/50, so input beyond 50 is neither kept nor counted.
        assertEquals("50/50", text(R.id.instant_limit_label))
        control.requireView().findViewById<EditText>(R.id.instant_input_textView).setText("大家好，欢迎来到今天的直播间")
        // The 14-character text gives 14/50.
        assertEquals("14/50", text(R.id.instant_limit_label))
        click(R.id.instant_send_btn)
        // Waits for the frame to be recorded.
        main.until { main.frames().isNotEmpty() }
        val frame = main.frames().single()
        // The frame text is 3,,, followed by the typed text.
        assertEquals("3,,,大家好，欢迎来到今天的直播间", frame.text)
        assertEquals(0x3b, frame.type)
        // Hex characters 2–3, the second byte, must equal the UTF-8 text length plus 17. Here 14
        // three-byte characters give 42 + 17 = 59.
        assertEquals(frame.text.toByteArray().size + 17, frame.hex.substring(2, 4).toInt(16))
        assertTrue(frame.checksumOk)
    }

    @Test fun laterPagesAppendAndPullingReloadsTheFirstPage() {
        // Thirty-five templates make a first page of 30 and a second of 5.
        for (i in 1..35) stored.add(JsonObject().apply {
            addProperty("id", 1000 + i); addProperty("content", "弹幕$i"); addProperty("duration", 3)
            addProperty("listOrder", i); addProperty("isSelect", false)
        })
        pull()
        // The first load brings exactly one page of 30.
        main.until { shown.size == 30 }
        list.setSelection(29)
        layout()
        // Fires the list's scroll listener directly with SCROLL_STATE_IDLE after setSelection(29)
        // brings the last loaded row into view; this loads the second page.
        val listener = AbsListView::class.java.getDeclaredField("mOnScrollListener").apply { isAccessible = true }
        (listener.get(list) as AbsListView.OnScrollListener).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        main.until { shown.size == 35 }
        assertEquals("弹幕35", shown.last())
        // A delete on the second page lists from the first page again.
        list.setSelection(0)
        select(0)
        click(R.id.control_delete_btn)
        // Deleting 弹幕1 reloads from the first page, giving entries 2 to 31, thirty of them.
        main.until { shown == (2..31).map { "弹幕$it" } }
        pull()
        // Also waits for isLoading to clear, so the next block starts with no load running.
        main.until { shown.size == 30 && !control.isLoading }

        // An answer that comes after the screen is gone breaks nothing.
        val errors = mutableListOf<Throwable>()
        // Undeliverable Rx errors are collected here instead of reaching the thread's uncaught
        // handler.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            val gone = control
            pull()
            // Removes the fragment right after the pull starts its load.
            main.activity.supportFragmentManager.beginTransaction().remove(gone).commitNow()
            // Waits on the removed instance held in gone, then checks that nothing was reported.
            main.until { !gone.isLoading }
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // Restores default handling so other tests are not affected.
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    private fun pull() {
        val swipe = control.requireView().findViewById<SwipeRefreshLayout>(R.id.barrage_swipeRefreshLayout)
        // Reads the listener SwipeRefreshLayout keeps and calls onRefresh directly; no gesture or
        // spinner is simulated.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun select(row: Int) {
        layout()
        // getChildAt counts laid-out rows, so row is a position on screen, not in the adapter; the
        // layout before makes those rows exist.
        list.getChildAt(row).findViewById<View>(R.id.barrage_select).performClick()
        layout()
    }

    private fun click(id: Int) {
        control.requireView().findViewById<View>(id).performClick()
        layout()
    }

    private fun text(id: Int) = control.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Runs main-looper tasks due within the next 100 ms of Robolectric time.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}
