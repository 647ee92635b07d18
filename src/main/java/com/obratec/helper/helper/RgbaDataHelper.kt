/*
 * Keeps four preallocated NV12 frame buffers as a ring. saveData converts an incoming I420 frame
 * into the next write slot, and getData returns the slot just behind the writer. Slot indices move
 * under a shared lock, while the conversion runs outside it. getData returns the buffer itself,
 * not a copy.
 */
package com.obratec.helper.helper

import net.midezo.yasea.SrsEncoder

class RgbaDataHelper {

    private val listSize = 4

    private val dataList = ArrayList<ByteArray>(listSize)

    @Volatile
    private var readPosition = 0

    @Volatile
    private var writePosition = 0

    private val lock = Any()

    constructor(width: Int, height: Int) {
        // NV12 uses 12 bits per pixel, so a 1280x720 frame needs 921600 luma bytes plus 460800
        // chroma bytes, which is 1382400 bytes.
        val nv12Size = width * height * 3 / 2
        for (i in 0 until listSize){
            dataList.add(ByteArray(nv12Size))
        }
    }


    fun saveData(i420: ByteArray,width: Int, height: Int){
        calculateWritePosition()
        SrsEncoder.I420ToNv12(i420,dataList[writePosition],width,height)
    }

    fun getData():ByteArray{
        calculateReadPosition()
        return dataList[readPosition]
    }


    private fun calculateWritePosition(){
        synchronized(lock){
            var nextPosition = writePosition + 1
            if(nextPosition == listSize){
                nextPosition = 0
            }
            //判断是否等于readPosition
            if(nextPosition == readPosition){
                // This skips the slot last handed out by getData. With writePosition 3 and
                // readPosition 0, next wraps to 0 and then moves to 1.
                nextPosition = nextPosition + 1
                if(nextPosition == listSize){
                    nextPosition = 0
                }
            }
            writePosition = nextPosition
        }
    }

    private fun calculateReadPosition(){
        synchronized(lock){
            // The reader takes the slot before the writer, wrapping from 0 to 3. Because saveData
            // advances the position before converting, this is the frame written one call earlier.
            var nextPosition = writePosition - 1
            if(nextPosition < 0 ){
                nextPosition = listSize - 1
            }
            readPosition = nextPosition
        }
    }



}
