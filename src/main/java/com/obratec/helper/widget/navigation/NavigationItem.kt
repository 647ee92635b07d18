/*
 * Describes one navigation slot: icon drawable, label, color list resource, initial selection.
 */
package com.obratec.helper.widget.navigation

data class NavigationItem(var drawableId: Int, var txt: String, var colorId: Int, var isSelect: Boolean = false)
