/*
 * Holds one effect entry's category, ids, title, media links and description.
 */
package com.obratec.helper.model

data class YYEffectModel(
    val categoryId: Int,
    val sid: Int,
    val title: String,
    val ext: String,
    val thumbnail: String,
    val url: String,
    val desc: String
)
