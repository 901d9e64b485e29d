package com.melsanor.core;

/**
 * Unit tables shared by the measuring and printing code. Unit codes are those of the native
 * engine: lengths 0 pixel, 1 inch, 2 millimeter, 3 unknown, 4 twip, 5 centimeter, 6 decimeter,
 * 7 meter, 8 kilometer, 9 foot, 10 yard, 11 mile, 12 mil, 13 ten-thousandth of an inch,
 * 14 micron, 15 micro-inch; masses 0 gram, 1 kilogram, 2 milligram, 3 pound, 4 tonne, 5 ton,
 * 6 ounce, 7 slug; angles 0 radian, 1 degree.
 */
public interface Constants
{
	/**
	 * Unit names by kind (0 angle, 1 length, 2 mass) and unit code. The names form resource keys
	 * such as "UNIT_" + name and "MEASURE_" + name.
	 */
	String[][] UNITS = {
		{ "RAD", "DEG" },
		{ "PIXEL", "INCH", "MM", "UNKNOWN", "TWIP", "CMETER", "DMETER", "METER", "KMETER", "FOOT",
			"YARD", "MILE", "THOUSANDTHINCH", "TENTHOUSANDTHINCH", "MICRON", "MICROINCH" },
		{ "GRAM", "KGRAM", "MGRAM", "POUND", "TONNE", "TON", "OUNCE", "SLUG" }
	};

	/**
	 * The length unit codes offered to the user, in the order they are listed.
	 */
	int[] LENGTHUNITS_LIST = { 1, 9, 10, 11, 2, 5, 7, 8, 4, 14, 12, 13, 15 };
}
