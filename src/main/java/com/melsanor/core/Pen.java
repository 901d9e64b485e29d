package com.melsanor.core;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * An output pen of a vector conversion: the color index it draws with, its thickness and its
 * speed. A pen is written as "[color,thickness,speed]".
 */
public class Pen implements Serializable {

	static final long serialVersionUID = 1319564826650403772L;

	private int color;
	private double thickness = 0.0;
	private int speed = 0;

	/**
	 * Creates the default pen for a color index: it draws with that color.
	 * @param index the color index
	 */
	public Pen(int index) {
		color = index;
	}

	/**
	 * Reads a pen written by <code>toString</code>, with or without its brackets.
	 * @param text "color,thickness,speed"
	 * @return the pen
	 * @throws NumberFormatException if a value is not a number
	 * @throws java.util.NoSuchElementException if a value is missing
	 */
	public static Pen parsePen(String text) {
		// Brackets and commas are both delimiters, so "[3,0.5,2]" and "3,0.5,2" yield the same
		// three tokens; empty tokens are skipped.
		StringTokenizer tokens = new StringTokenizer(text, "[],");
		// Trimming allows spaces after the commas.
		Pen pen = new Pen(Integer.parseInt(tokens.nextToken().trim()));
		pen.thickness = Double.parseDouble(tokens.nextToken().trim());
		// Any tokens after the third are ignored.
		pen.speed = Integer.parseInt(tokens.nextToken().trim());
		return pen;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public double getThickness() {
		return thickness;
	}

	public void setThickness(double thickness) {
		this.thickness = thickness;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public String toString() {
		// Thickness uses Double's text form, for example "[3,0.5,2]", which parsePen reads back.
		return "[" + color + "," + thickness + "," + speed + "]";
	}
}
