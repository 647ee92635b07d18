/*
 * Adds a mutable selection flag, false by default, to the four margin values inherited from
 * MarginBean.
 */
package com.obratec.helper.model

open class AdapterBasic(
    var isSelect: Boolean = false
) : MarginBean()
