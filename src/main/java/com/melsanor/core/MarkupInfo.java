package com.melsanor.core;

import java.io.Serializable;

/**
 * The symbols and stamps of the markups printed with a document (see PrintInfo).
 */
public class MarkupInfo implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -1612562331716753819L;
}
