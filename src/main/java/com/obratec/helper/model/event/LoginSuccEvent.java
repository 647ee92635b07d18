/*
 * Empty marker type with no fields; only its type carries meaning.
 */
package com.obratec.helper.model.event;

public class LoginSuccEvent {
}
