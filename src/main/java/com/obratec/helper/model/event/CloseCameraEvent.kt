/*
 * Declares an empty class with no members; an instance carries meaning only through its type.
 */
package com.obratec.helper.model.event

class CloseCameraEvent
