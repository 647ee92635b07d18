/*
 * Data class carrying one mutable log string, compared by that string's value.
 */
package com.obratec.helper.event

data class LogEvent(var logStr:String)
