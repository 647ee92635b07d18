/*
 * Checks YYTemlateManager's parsing of comma-separated layer commands against a three-layer scene
 * with id 7. Also checks YYLayerManager's outgoing move strings and SocketConnectHelper's hex
 * checksum and text round trip. getTemplateModel changes the scene's layer list in place, so the
 * first test's assertions depend on the order of its calls. JUnit builds a new instance, and with
 * it a freshly parsed scene, for each test.
 */
package com.obratec.helper.manager

import com.google.gson.Gson
import com.obratec.helper.model.YYTemplateModel
import com.obratec.helper.webSocket.SocketConnectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The rules the station frames rest on: layer payloads both ways, and the frame checksum. */
class FrameRulesTest {
    private val scene = Gson().fromJson("""{"id":7,"isSelect":0,"info":[
        {"layerType":5,"operationType":1,"seatIndex":0,"isSelect":0,"isVisible":1},
        {"layerType":0,"operationType":0,"seatIndex":0,"isSelect":1,"isVisible":1},
        {"layerType":3,"operationType":0,"seatIndex":1,"isSelect":0,"isVisible":1}]}""", YYTemplateModel::class.java)
    private val scenes = listOf(scene)
    private val templates = YYTemlateManager.instance

    private fun types() = scene.info!!.map { it.layerType }

    @Test fun incomingLayerCommandsNeedTheirFieldsAndAKnownScene() {
        // Too few fields for a command, an unknown scene id (8) and command 16 with four fields
        // all give null.
        assertNull(templates.getTemplateModel(scenes, "7,0,0", 65))
        assertNull(templates.getTemplateModel(scenes, "7,0,0,0,1", 20))
        assertNull(templates.getTemplateModel(scenes, "8,0,0,0", 65))
        assertNull(templates.getTemplateModel(scenes, "7,0,0,0", 16))
        // A full command returns the very same scene object; this one leaves the order 5,0,3
        // unchanged.
        assertSame(scene, templates.getTemplateModel(scenes, "7,0,0,0,1,3", 20))
        assertEquals(listOf(5, 0, 3), types())
        // The return value is ignored: the effect is read from scene.info, which now has the
        // layer-0 entry first.
        templates.getTemplateModel(scenes, "7,0,0,0,1,0", 21)
        assertEquals(listOf(0, 5, 3), types())
        assertNull(templates.getTemplateModel(scenes, "7,0,3,1", 39))
        // With its fifth field, command 39 selects the third layer and hides it; the other two end
        // unselected and visible.
        templates.getTemplateModel(scenes, "7,0,3,1,0", 39)
        assertEquals(listOf(0 to 1, 0 to 1, 1 to 0), scene.info!!.map { it.isSelect to it.isVisible })
        // Command 82 removes the entry of layer type 5.
        templates.getTemplateModel(scenes, "7,1,5,0", 82)
        assertEquals(listOf(0, 3), types())
    }

    @Test fun outgoingMovesStopAtEitherEnd() {
        val layers = YYLayerManager.instance
        val info = scene.info!!.toMutableList()
        // The selected layer sits in the middle, so both directions give a string; only the last
        // field differs, 0 for 20 and 2 for 21.
        assertEquals("0,0,0,1,0", layers.getLayerInfo(info, 20))
        assertEquals("0,0,0,1,2", layers.getLayerInfo(info, 21))
        info[1].isSelect = 0
        info[0].isSelect = 1
        // With the first layer selected, 20 gives an empty string, and moveSelectedLayer hands
        // back the same list object.
        assertEquals("", layers.getLayerInfo(info, 20))
        assertSame(info, layers.moveSelectedLayer(info, true))
        info[0].isSelect = 0
        info[2].isSelect = 1
        assertEquals("", layers.getLayerInfo(info, 21))
        assertSame(info, layers.moveSelectedLayer(info, false))
    }

    @Test fun checksumIsTheLowByteOfTheByteSumAndAnOddLengthGivesNone() {
        val link = SocketConnectHelper.get
        // 0x48+0x0E+0x0E is 72+14+14 = 100 = 0x64.
        assertEquals("64", link.calculateChecksum("480E0E"))
        // 255+1 is 256, whose low byte is 00; both hex digits are kept.
        assertEquals("00", link.calculateChecksum("FF01"))
        // Five hex digits cannot form whole bytes.
        assertEquals("", link.calculateChecksum("480E0"))
        // stringToHex and hexStringToString invert each other for non-ASCII text.
        assertEquals("弹幕", link.hexStringToString(link.stringToHex("弹幕")))
    }
}
