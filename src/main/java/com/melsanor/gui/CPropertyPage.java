package com.melsanor.gui;

/**
 * A page of a property dialog.
 */
public interface CPropertyPage {
}
