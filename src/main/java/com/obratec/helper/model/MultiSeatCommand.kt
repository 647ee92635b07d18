/*
 * Carries a command type that defaults to 1, a string payload that defaults to empty, and a
 * reconnect flag that defaults to false.
 */
package com.obratec.helper.model

data class MultiSeatCommand(
    var commandType: Int = 1,
    var data: String = "",
    var isReconnect: Boolean = false
)
