package com.melsanor.markupbean;

/**
 * A user data handler that serializes its data itself; registered with
 * MarkupBean#setUserDataHandler like any UserDataHandler.
 */
public interface UserDataSerializer extends UserDataHandler {
}
