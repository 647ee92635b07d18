/*
 * Holds one barrage entry; no field has a default, and isSelect is mutable.
 */
package com.obratec.helper.model

data class YYBarrageModel(
    var id: Int,
    var content: String, //内容
    var duration: Int,
    var listOrder: Int,
    var isSelect: Boolean //是否选择
)
