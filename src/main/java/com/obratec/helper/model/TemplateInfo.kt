/*
 * Holds one template layer's settings as read from or written to JSON through Gson, with each
 * property bound to a key by @SerializedName. Flags, angles, strengths, index and bound values are
 * carried as nullable Int, while position, size, scale and volume come as nullable String. The
 * only nested structure is backgrounds, a list of MaterialModel; materialList stays a raw String
 * and is not parsed here.
 */
package com.obratec.helper.model

import com.google.gson.annotations.SerializedName

/**
 * Every serialized name matches its Kotlin property name, so renaming a property keeps the JSON
 * key unchanged. Because every property is nullable, a key missing from the JSON leaves that
 * property null, and callers must handle null before use. The flag-style fields such as isRotate
 * or isMosaic are plain Int values rather than Boolean. Only isSelect and isVisible are var, so
 * they can change after parsing, and any such change also changes what the generated equals,
 * hashCode and copy see.
 */
data class TemplateInfo(
  @SerializedName(value = "id") val id: Int?,
  @SerializedName(value = "x") val x: String?,
  @SerializedName(value = "y") val y: String?,
  @SerializedName(value = "width") val width: String?,
  @SerializedName(value = "height") val height: String?,
  @SerializedName(value = "originScale") val originScale: String?,
  @SerializedName(value = "resourceHeight") val resourceHeight: Int?,
  @SerializedName(value = "resourceWidth") val resourceWidth: Int?,
  @SerializedName(value = "fillType") val fillType: Int?,
  @SerializedName(value = "scaleType") val scaleType: Int?,
  @SerializedName(value = "isHorizontalMirror") val isHorizontalMirror: Int?,
  @SerializedName(value = "isRotate") val isRotate: Int?,
  @SerializedName(value = "rotateDegree") val rotateDegree: Int?,
  @SerializedName(value = "externalRotateDegree") val externalRotateDegree: Int?,
  @SerializedName(value = "isOriginal") val isOriginal: Int?,
  @SerializedName(value = "isGreenMatting") val isGreenMatting: Int?,
  @SerializedName(value = "isAIMatting") val isAIMatting: Int?,
  @SerializedName(value = "isMosaic") val isMosaic: Int?,
  @SerializedName(value = "isGaussianBlur") val isGaussianBlur: Int?,
  @SerializedName(value = "isOpenBeauty") val isOpenBeauty: Int?,
  @SerializedName(value = "greenMattingStrength") val greenMattingStrength: Int?,
  @SerializedName(value = "gaussianBlurStrength") val gaussianBlurStrength: Int?,
  @SerializedName(value = "pathMode") val pathMode: Int?,
  @SerializedName(value = "lastClickedIndex") val lastClickedIndex: Int?,
  @SerializedName(value = "reserveMinX") val reserveMinX: Int?,
  @SerializedName(value = "reserveMaxX") val reserveMaxX: Int?,
  @SerializedName(value = "reserveMinY") val reserveMinY: Int?,
  @SerializedName(value = "reserveMaxY") val reserveMaxY: Int?,
  @SerializedName(value = "isOpenVolume") val isOpenVolume: Int?,
  @SerializedName(value = "volume") val volume: String?,
  @SerializedName(value = "orientation") val orientation: Int?,
  @SerializedName(value = "switchType") val switchType: Int?,
  @SerializedName(value = "switchGapSecond") val switchGapSecond: Int?,
  @SerializedName(value = "backgrounds") val backgrounds: List<MaterialModel>?,
  @SerializedName(value = "materialList") val materialList: String?,
  @SerializedName(value = "selectIndex") val selectIndex: Int?,
  @SerializedName(value = "selectedIndex") val selectedIndex: Int?,
  @SerializedName(value = "pageCount") val pageCount: Int?,
  @SerializedName(value = "layerType") val layerType: Int?,
  @SerializedName(value = "seatIndex") val seatIndex: Int?,
  @SerializedName(value = "operationType") val operationType: Int?,
  @SerializedName(value = "isSelect") var isSelect: Int?,
  @SerializedName(value = "isVisible") var isVisible: Int?,
  @SerializedName(value = "deleteTime") val deleteTime: Int?,
  @SerializedName(value = "listOrder") val listOrder: Int?
)
