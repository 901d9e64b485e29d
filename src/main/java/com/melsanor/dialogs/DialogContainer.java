package com.melsanor.dialogs;

/**
 * Marks a component that is the outer boundary of a dialog. Popups that watch the ancestors of
 * their owner for mouse and component events stop climbing at the first DialogContainer.
 */
public interface DialogContainer
{
}
