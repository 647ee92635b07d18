/*
 * Maps a JSON record to a Kotlin object through Gson, with each SerializedName binding a property
 * to its JSON key. Every property is nullable, so keys absent from the JSON leave their properties
 * null.
 */
package com.obratec.helper.model

import com.google.gson.annotations.SerializedName

/**
 * Most JSON keys are snake_case, but listOrder, localPath, originUrl and thumbnail are matched
 * exactly as written.
 */
data class MaterialModel(
    @SerializedName("category_id")
    val categoryId: String?,
    @SerializedName("design_id")
    val designId: String?,
    @SerializedName("height")
    val height: Int?,
    @SerializedName("width")
    val width: Int?,
    @SerializedName("keywords")
    val keywords: String?,
    @SerializedName("kind_id")
    val kindId: String?,
    @SerializedName("listOrder")
    val listOrder: Int?,
    @SerializedName("localPath")
    val localPath: String?,
    @SerializedName("material_id")
    val materialId: String?,
    @SerializedName("originUrl")
    val originUrl: String?,
    @SerializedName("suffix")
    val suffix: String?,
    @SerializedName("template_id")
    val templateId: String?,
    @SerializedName("thumbnail")
    val thumbnail: String?
)
