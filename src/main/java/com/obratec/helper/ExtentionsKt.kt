/*
 * Small helpers: a random port number from 10000 to 49999, and a short toast from any Context.
 */
@file:JvmName("ExtentionsKt")

package com.obratec.helper

import android.content.Context
import android.widget.Toast
import kotlin.random.Random

fun Any.getPort(): Int {
    return Random.nextInt(10000, 50000)
}

fun Context.toast(str: String) {
    Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
}
