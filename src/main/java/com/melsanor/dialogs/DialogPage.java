package com.melsanor.dialogs;

import java.awt.Component;

/**
 * The DialogPage interface defines a page in an object editor.
 */
public interface DialogPage
{
  /** The small row/column gap for dialogs. */
  static final String SMALL_GAP = "6dlu";

  /** The large row/column gap for dialogs. */
  static final String LARGE_GAP = "10dlu";
  
  /**
   * Name of the page, as distinct from its display title.
   */
  String getName();
  
  String getTitle();
  
  Component getPage();
  
  /**
   * Child pages nested under this one; the contract here does not say whether none means null or
   * empty.
   */
  DialogPage[] getChildren();
  
  boolean isChanged();
  
  boolean validateProperties();
  
  void updateProperties();
}
