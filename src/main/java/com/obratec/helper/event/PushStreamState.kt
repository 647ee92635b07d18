/*
 * Holds two mutable flags: whether projection is on and whether pushing succeeded.
 */
package com.obratec.helper.event

class PushStreamState(var isProjection: Boolean, var pushSuccessful: Boolean)
