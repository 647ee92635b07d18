/*
 * Applies comma-separated messages to template models and their TemplateInfo layer lists: it
 * selects a template by id, and swaps, selects, shows or hides, or removes layers inside one
 * template. Most methods change the passed-in objects in place (isSelect, isVisible, info) and
 * also return them, or a new list holding the same objects, so changes are visible through either
 * reference. updateSceneList takes a template such as the one getTemplateModel returns and writes
 * its info into the matching list entry.
 */
package com.obratec.helper.manager

import com.obratec.helper.model.TemplateInfo
import com.obratec.helper.model.YYTemplateModel

class YYTemlateManager {
    /**
     * Clears isSelect on every model, then sets it to 1 on each model whose id equals templateId.
     * With duplicate ids, all matches are selected; with no match, none are. The same list object
     * is returned.
     */
    fun selectTemplateId(models: List<YYTemplateModel>,templateId: Int) : List<YYTemplateModel>{
        models.forEach{
            it.isSelect = 0
            if(it.id == templateId){
                it.isSelect = 1
            }
        }
        return models
    }

    /**
     * message starts "id,operationType,layerType,seatIndex", and fewer than four fields give null
     * (type 39 needs a fifth, the visibility).
     * The template found by id is changed in place and returned, or null when no id matches. Types
     * other than 20, 21, 65, 39 and 82 return null without a lookup. Non-numeric fields throw
     * NumberFormatException.
     */
    fun getTemplateModel(models:List<YYTemplateModel>,message: String,type: Int) : YYTemplateModel?{
        // Stays null until a lookup by id succeeds, so every return before a lookup gives null.
        var templateModel:YYTemplateModel? = null
        val messages = message.split(",")
        val minLength = 4
        if (messages.size < minLength){
            return templateModel
        }
        // Kept as a string and parsed with toInt inside each lookup loop, so a non-numeric id
        // throws only when models is non-empty.
        val id = messages[0]
        val operationType = messages[1].toInt()
        val layerType = messages[2].toInt()
        val seatIndex = messages[3].toInt()
        // Move messages need exactly six fields, where fields 5 and 6 are the two layer indices to
        // exchange. For example, "3,1,2,0,2,1" swaps info[2] and info[1] of template 3.
        if(type == YYControlViewModel.KEY_MOVE_UP || type == YYControlViewModel.KEY_MOVE_DOWN){
            if(messages.size != 6){
                return templateModel
            }
            val top = messages[4].toInt()
            val bottom = messages[5].toInt()
            for (item in models) {
                if (item.id == id.toInt()) {
                    templateModel = item
                    break
                }
            }
            // Copying into a new ArrayList leaves the template's current info list untouched until
            // the swapped copy is assigned.
            val tempModels = templateModel?.info ?: listOf()
            val newDataList = ArrayList(tempModels)
            if(newDataList.isEmpty()){
                return templateModel
            }
            // An index equal to or beyond the list size returns the template without swapping,
            // instead of throwing.
            if(newDataList.size <= top || newDataList.size <= bottom){
                return templateModel
            }
            val topInfo = newDataList[top]
            newDataList[top] = newDataList[bottom]
            newDataList[bottom] = topInfo
            templateModel?.info = newDataList.toList()
            return templateModel
        }else if(type == 65){
            for (item in models) {
                if (item.id == id.toInt()) {
                    templateModel = item
                    break
                }
            }
            val tempInfoModels = templateModel?.info ?: listOf()
            if(tempInfoModels.isEmpty()){
                return templateModel
            }
            val infoModels = ArrayList<TemplateInfo>()
            for (tempModel in tempInfoModels){
                tempModel.isSelect = 0
                if(tempModel.operationType == operationType && tempModel.layerType == layerType){
                    if(tempModel.seatIndex == seatIndex){
                        tempModel.isSelect = 1
                    }
                }
                infoModels.add(tempModel)
            }
            templateModel?.info = infoModels.toList()
            return templateModel
        }else if(type == 39){
            // Field 5 is the visibility; without it there is nothing to apply.
            val visible = messages.getOrNull(4)?.toInt() ?: return templateModel
            for (item in models) {
                if (item.id == id.toInt()) {
                    templateModel = item
                    break
                }
            }
            val tempInfoModels = templateModel?.info ?: listOf()
            if(tempInfoModels.isEmpty()){
                return templateModel
            }
            val infoModels = ArrayList<TemplateInfo>()
            for (tempModel in tempInfoModels){
                tempModel.isSelect = 0
                if(tempModel.operationType == operationType && tempModel.layerType == layerType){
                    if(tempModel.seatIndex == seatIndex){
                        // Only the matching layer gets the new visibility, and it also becomes the
                        // selected layer while all others are deselected.
                        tempModel.isVisible = visible
                        tempModel.isSelect = 1
                    }
                }
                infoModels.add(tempModel)
            }
            templateModel?.info = infoModels.toList()
            return templateModel
        }else if(type == 82){
            for (item in models) {
                if (item.id == id.toInt()) {
                    templateModel = item
                    break
                }
            }
            if (templateModel != null){
                val tempInfoModels = templateModel.info
                if (tempInfoModels != null && tempInfoModels.isNotEmpty()){
                    val newDataList = ArrayList(tempInfoModels)
                    newDataList.removeAll {
                        it.operationType == operationType && it.layerType == layerType && it.seatIndex == seatIndex
                    }
                    templateModel.info = newDataList.toList()
                }
            }
            return templateModel
        }
        return templateModel
    }

    /**
     * Deselects every entry, then gives the entry whose id equals templateModel.id that template's
     * info and selects it. A null templateModel just deselects everything. The returned list is
     * new but holds the same objects, and empty input returns an empty list.
     */
    fun updateSceneList(sceneModels: List<YYTemplateModel>,templateModel: YYTemplateModel?) : List<YYTemplateModel>{
        val newList = ArrayList<YYTemplateModel>()
        if (sceneModels.isEmpty()){
            return newList
        }
        for(item in sceneModels) {
            item.isSelect = 0
            val templateModelId = item.id
            if (templateModel != null && templateModelId == templateModel.id){
                item.info = templateModel.info
                item.isSelect = 1
            }
            newList.add(item)
        }
        return newList
    }

    /**
     * Works like updateSceneList but selects by sceneId and leaves info untouched.
     */
    fun updateSelectScene(sceneModels: List<YYTemplateModel>,sceneId:Int) : List<YYTemplateModel>{
        val newList = ArrayList<YYTemplateModel>()
        if (sceneModels.isEmpty()){
            return newList
        }
        for(item in sceneModels) {
            item.isSelect = 0
            val templateModelId = item.id
            if (templateModelId == sceneId){
                item.isSelect = 1
            }
            newList.add(item)
        }
        return newList
    }

    companion object{
        /**
         * Creates a new manager on each read. The class has no fields, so no state is shared
         * between calls.
         */
        val instance : YYTemlateManager get() = YYTemlateManager()
    }
}
