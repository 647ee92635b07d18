/*
 * Pairs a command type with a command value; equality and copy compare both integers.
 */
package com.obratec.helper.model

data class Command(
        var commandType: Int,
        var command: Int
)
