/*
 * Stores four mutable margins (start, end, top, bottom), each defaulting to zero.
 */
package com.obratec.helper.model

open class MarginBean(
    var start: Int = 0, var end: Int = 0,
    var top: Int = 0, var bottom: Int = 0
)
