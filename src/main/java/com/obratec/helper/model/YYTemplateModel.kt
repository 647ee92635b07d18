/*
 * Holds a template parsed by Gson using the SerializedName keys; isSelect and info stay mutable so
 * they can change after parsing.
 */
package com.obratec.helper.model

import com.google.gson.annotations.SerializedName

data class YYTemplateModel(
    @SerializedName("id") val id: Int,
    @SerializedName("fromId") val fromId: Int,
    @SerializedName("orientation") val orientation: Int,
    @SerializedName("name") val name: String,
    @SerializedName("thumbnail") val thumbnail: String,
    @SerializedName("plan") val plan: String,
    @SerializedName("layersSequence") val layersSequence: String,
    @SerializedName("listOrder") val listOrder: Int,
    @SerializedName("isSelect") var isSelect: Int,
    @SerializedName("info") var info: List<TemplateInfo>?,
)
