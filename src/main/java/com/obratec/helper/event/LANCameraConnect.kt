/*
 * Empty marker class with no fields, so only its type carries meaning.
 */
package com.obratec.helper.event

class LANCameraConnect
