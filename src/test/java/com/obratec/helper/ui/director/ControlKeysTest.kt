/*
 * Drives the Director tab of a logged-in main screen at 411×891 dp. It picks a scene and a layer,
 * taps keys in the control grid, and uses the sound, effect and autocue dialogs. Each action is
 * checked against the command strings returned by main.sent(n) and, for layer moves, against the
 * order in the layer list's adapter. Keys are found by type in YYControlViewModel.controlKeyModels
 * and tapped at the matching cell of an eight-column grid. Helpers advance the main looper by 100
 * ms so posted work runs and dialogs appear.
 */
package com.obratec.helper.ui.director

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.obratec.helper.LoggedInMain
import com.obratec.helper.R
import com.obratec.helper.TestEnv
import com.obratec.helper.helper.DirectorSceneAdapt
import com.obratec.helper.manager.YYControlViewModel
import com.obratec.helper.model.TemplateInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The Director's key grid and the sound, effect and autocue dialogs it opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ControlKeysTest {
    private lateinit var main: LoggedInMain
    private val director get() = main.fragment<DirectorFragment>()
    /**
     * The cast throws if the adapter is some other type.
     */
    private val scenes get() = director.requireView().findViewById<RecyclerView>(R.id.direction_recyclerView).adapter as DirectorSceneAdapt
    private val layers get() = director.requireView().findViewById<ListView>(R.id.layer_listView)

    @Before fun setUp() {
        TestEnv.setUp()
        main = LoggedInMain()
        // Waits for all 13 scenes so position 7 below exists.
        TestEnv.waitFor { scenes.data.size == 13 }
    }

    @After fun tearDown() = main.close()

    @Test fun keysSendTheirCodesAndMoveTheSelectedLayer() {
        // Lays the grid out so the view holder at position 7 is bound.
        layout()
        director.requireView().findViewById<RecyclerView>(R.id.direction_recyclerView)
            .findViewHolderForAdapterPosition(7)!!.itemView.performClick()  // scene 108: HDMI, HDMI, USB, picture
        assertEquals(listOf("16:108"), main.sent(1))
        layout()
        // Picks the second layer row, which sends a 65 command of its own.
        layers.performItemClick(layers.getChildAt(1), 1, 1)
        assertEquals(listOf("65:108,1,6,1"), main.sent(1))  // the layer choice, then the keys
        // Eleven keys in one pass; in the assertion below, key 26 goes out as 81.
        for (code in listOf(10, 11, 22, 50, 51, 57, 23, 24, 28, 26, 20)) key(code)
        Thread.sleep(510)  // a key takes no second tap within 500 ms
        // The second taps of these four keys send 0 where the first taps sent 1.
        for (code in listOf(22, 50, 51, 57)) key(code)
        assertEquals(listOf("10:108,1", "11:108,2", "22:1", "50:1", "51:1", "57:1", "23:", "24:", "28:", "81:",
            "20:108,1,6,1,1,0", "22:0", "50:0", "51:0", "57:0"), main.sent(15))
        // Key 20 has moved the selected type-6 layer to the top of the list.
        assertEquals(listOf(6, 5, 7, 0), adapterItems().map { it.layerType })
        key(21)
        assertEquals(listOf("21:108,1,6,1,0,1"), main.sent(1))
        // Key 21 moves it back below the type-5 layer.
        assertEquals(listOf(5, 6, 7, 0), adapterItems().map { it.layerType })
        // Every recorded frame passes its checksum.
        assertTrue(main.frames().all { it.checksumOk })
    }

    @Test fun soundEffectAndAutocueDialogsSendTheirCommands() {
        key(58)
        val sounds = dialog("SoundListDialogTag").findViewById<RecyclerView>(R.id.sound_recyclerView)
        assertEquals(9, sounds.adapter!!.itemCount)
        // The third sound sends 58:3, so the number sent is the position plus one.
        sounds.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.sound_bottom_view).performClick()
        assertEquals(listOf("58:3"), main.sent(1))

        key(609)
        val effects = dialog("EffectListDialogTag").findViewById<RecyclerView>(R.id.effect_recyclerView)
        assertEquals(30, effects.adapter!!.itemCount)
        // Refresh sends 69 before the first effect's 68:2001.
        dialog("EffectListDialogTag").findViewById<View>(R.id.effect_refresh_btn).performClick()
        effects.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf("69:", "68:2001"), main.sent(2))
        // a drag to the end that goes on while the next page loads asks for it once
        val all = TestEnv.api.data.effects
        // Forty copies of the first effect, with sids 3001 to 3040, make the list long enough for
        // more pages.
        val extra = (1..40).map { all[0].deepCopy().asJsonObject.apply { addProperty("sid", 3000 + it) } }
        extra.forEach { all.add(it) }
        try {
            // Scrolls far past the end, then nudges back and forth so the end is reached again
            // while the next page is loading.
            effects.scrollBy(0, 100000)
            effects.scrollBy(0, -1)
            effects.scrollBy(0, 1)
            // At least 60 items means the second page of 30 has arrived.
            TestEnv.waitFor { effects.adapter!!.itemCount >= 60 }
            // Gives a repeated request time to land before the exact list is compared.
            Thread.sleep(300)
            layout()
            // The first 60 stored sids in order, so the second page was added only once.
            assertEquals(all.take(60).map { it.asJsonObject.get("sid").asInt }, director.effectDialog.effectList.map { it.sid })
        } finally {
            // Removes the copies even when an assertion fails, leaving the effect list as it was.
            extra.forEach { all.remove(it) }
        }

        key(604)
        val autocue = dialog("AutocueControlDialogTag")
        // Two taps on the switch send 35:1, then 35:0.
        autocue.findViewById<SwitchCompat>(R.id.autocue_switch).performClick()
        autocue.findViewById<SwitchCompat>(R.id.autocue_switch).performClick()
        // Up and down send 36:1 and 36:2; the start button tapped twice sends 37, then 38.
        for (id in listOf(R.id.autocue_up_btn, R.id.autocue_down_btn, R.id.autocue_start_btn, R.id.autocue_start_btn)) {
            autocue.findViewById<TextView>(id).performClick()
        }
        assertEquals(listOf("35:1", "35:0", "36:1", "36:2", "37:", "38:"), main.sent(6))
    }

    private fun layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Taps the key of [code] as a user would. */
    private fun key(code: Int) {
        // An unknown code gives -1, which makes the cell lookup below fail.
        val index = YYControlViewModel.controlKeyModels.indexOfFirst { it.type == code }
        // The grid holds rows of eight keys: for example, index 19 is row 2, column 3.
        val grid = director.requireView().findViewById<ViewGroup>(R.id.direction_controlView).getChildAt(0) as ViewGroup
        ((grid.getChildAt(index / 8) as ViewGroup).getChildAt(index % 8)).findViewById<View>(R.id.key_bottom).performClick()
        layout()
    }

    private fun dialog(tag: String): View {
        layout()
        // The cast fails unless a DialogFragment with this tag has been added.
        return (director.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun adapterItems(): List<TemplateInfo> = (0 until layers.adapter.count).map { layers.adapter.getItem(it) as TemplateInfo }
}
