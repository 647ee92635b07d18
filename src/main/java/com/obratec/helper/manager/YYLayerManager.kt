package com.obratec.helper.manager

import com.obratec.helper.model.TemplateInfo

class YYLayerManager {
    /**
     * Uses the last item with isSelect == 1. Type 20 (KEY_MOVE_UP) pairs it with the previous
     * index and any other type pairs it with the next one. Example: selected at index 2 with type
     * 20 gives "op,layer,seat,2,1". Returns "" when nothing is selected or the move would pass
     * either end.
     */
    fun getLayerInfo(infoModels: MutableList<TemplateInfo>,type: Int): String {
        var info = ""
        var index = 0
        for ((i,item) in infoModels.withIndex()){
            if(item.isSelect == 1){
                info = "${item.operationType},${item.layerType},${item.seatIndex}"
                index = i
            }
        }
        var text = ""
        if(type == YYControlViewModel.KEY_MOVE_UP){
            if (index == 0) return ""
            text = "${info},${index},${index - 1}"
        }else{
            if (info.isEmpty() || index == infoModels.size - 1) return ""
            text = "${info},${index},${index + 1}"
        }
        return text
    }

    /**
     * Gives "operationType,layerType,seatIndex" of the last selected item, or "" when the list is
     * empty or nothing is selected.
     */
    fun getSelectedLayerInfo(infoModels: MutableList<TemplateInfo>,type: Int): String {
        if (infoModels.size == 0){
            return ""
        }
        var info = ""
        for ((_,item) in infoModels.withIndex()){
            if(item.isSelect == 1){
                info = "${item.operationType},${item.layerType},${item.seatIndex}"
            }
        }
        return info
    }

    companion object{
        val instance : YYLayerManager get() = YYLayerManager()
    }

    /**
     * Moves the last selected item one step toward the front when isTop, otherwise toward the
     * back. At either end, or with nothing selected, the same dataList object comes back
     * unchanged; otherwise a new list is returned.
     */
    fun moveSelectedLayer(dataList:MutableList<TemplateInfo>,isTop : Boolean) : MutableList<TemplateInfo>{
        var index = 0
        for ((i,item) in dataList.withIndex()){
            if (item.isSelect == 1){
                index = i
            }
        }
        if (isTop){
            if (index > 0){
                return swap(dataList,index,index-1)
            }
        }else{
            if(index < dataList.size - 1 && dataList[index].isSelect == 1){
                return swap(dataList,index,index+1)
            }
        }
        return dataList
    }

    /**
     * Swaps in a copy so the caller's order is kept, while the items themselves are shared. An
     * index outside the list throws.
     */
    fun swap(list:List<TemplateInfo>,indexA : Int,indexB : Int) : MutableList<TemplateInfo>{
        val newDataList = ArrayList(list)
        val info = newDataList[indexA]
        newDataList[indexA] = newDataList[indexB]
        newDataList[indexB] = info
        return newDataList
    }

    /**
     * message is "id,operationType,layerType,seatIndex[,visible]", and the id is not compared.
     * Items change in place: every one is deselected and each match is selected. Visibility is set
     * only when exactly five fields arrive. A non-numeric field throws NumberFormatException.
     */
    fun getLayerList(message: String,infoModels: List<TemplateInfo>) : List<TemplateInfo>{
        val newDataList = ArrayList<TemplateInfo>()
        if (infoModels.isEmpty()){
            return newDataList
        }
        val messages = message.split(",")
        if (messages.size < 4){
            return newDataList
        }
        val id = messages[0]
        val operationType = messages[1].toInt()
        val layerType = messages[2].toInt()
        val seatIndex = messages[3].toInt()
        for (info in infoModels) {
            info.isSelect = 0
            if(info.operationType == operationType){
                if(info.layerType == layerType){
                    if(info.seatIndex == seatIndex){
                        info.isSelect = 1
                        if (messages.size == 5){
                            info.isVisible = messages.last().toInt()
                        }
                    }
                }
            }
            newDataList.add(info)
        }
        return newDataList
    }
}
