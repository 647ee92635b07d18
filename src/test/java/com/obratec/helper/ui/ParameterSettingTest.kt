/*
 * Opens the parameter screen from the Mine tab's settings and checks the default choice in each of
 * its three rows. It then picks new choices and confirms each pick is written to SP at once, while
 * App's stream fields change only after save. Each row hosts its own horizontal RecyclerView of
 * choices. That list must be scrolled and laid out before a choice's view holder exists.
 */
package com.obratec.helper.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.obratec.helper.App
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.ui.settings.MineNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stream parameters chosen in three rows, stored in SP, applied by App.initParamSp on save. */
@RunWith(RobolectricTestRunner::class)
class ParameterSettingTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun choicesAreStoredAndSaveAppliesThem() {
        MineNav.openSettings(MineNav.openMine()).requireView().findViewById<View>(R.id.ll_param_modify).performClick()
        val screen = MineNav.next(ParameterSettingActivity::class.java).get()
        val rows = screen.findViewById<RecyclerView>(R.id.ryl_settings)
        fun choice(row: Int, pos: Int): TextView {
            val rv = rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.ryl_choose_item)
            rv.scrollToPosition(pos)
            // The nested list is measured and laid out by hand at 4000 by 200 so a holder for pos
            // is created. Without a layout pass, findViewHolderForAdapterPosition returns null and
            // the !! throws.
            rv.measure(0, 0); rv.layout(0, 0, 4000, 200)
            return rv.findViewHolderForAdapterPosition(pos)!!.itemView as TextView
        }
        // Defaults are the second choice in row 0 and the first in rows 1 and 2.
        assertTrue(choice(0, 1).isSelected)
        assertTrue(choice(1, 0).isSelected)
        assertTrue(choice(2, 0).isSelected)

        // Picks the third, second and fifth choices. The stored ids are these positions plus one:
        // 3, 2, 5.
        for ((row, pos) in listOf(0 to 2, 1 to 1, 2 to 4)) { choice(row, pos).performClick(); TestEnv.idle() }
        assertEquals("超清(1080p)", choice(0, 2).text.toString())
        assertTrue(choice(0, 2).isSelected && !choice(0, 1).isSelected)
        // Stored before save, so a pick takes effect in SP without pressing save.
        assertEquals(listOf(3, 2, 5), listOf("SELECTED_DEFINITION_ID", "SELECTED_VIDEO_BIT_RATE_ID",
            "SELECTED_VIDEO_FRAME_RATE_ID").map { SPStaticUtils.getInt(it) })

        // Save applies the stored ids. Id 3 gives 1080 by 1920, and the asserted bit rate 4147200
        // equals 1080 × 1920 × 2. Frame-rate id 5 gives 24.
        screen.findViewById<View>(R.id.btn_save_setting).performClick()
        assertEquals(listOf("1080", "1920", "4147200", "24"), listOf(App.width, App.height, App.videoBitRate, App.videoFrameRate))
        assertEquals("保存成功", TestEnv.lastToast())
        // A successful save also closes the screen.
        assertTrue(screen.isFinishing)
    }
}
