/*
 * Declares a singleton object with no members.
 */
package com.obratec.helper.utils

object EnDeCodeUtil
