package com.melsanor.smaction.dialogs.units;

/**
 * Each row of UNIT_TABLE lists unit codes in their display order.
 */
public interface UnitConstants {

    // Table of unit codes, grouped in rows.
    public static final int[][] UNIT_TABLE = {

            { 1, 0 },

            { 1, 9, 10, 11, 2, 5, 6, 7, 8, 4, 14, 12, 13, 15, 16 },

            { 0, 1, 2, 3, 4, 5, 6, 7 } };
}
