/*
 * Stores ini-style settings in two levels of LinkedHashMap, keyed by lower-cased section name and
 * then lower-cased key. Each entry keeps the original spelling of its section and key beside the
 * value, so getAllSections can rebuild WIN_INIENTRY objects as they were written. The typed add
 * methods turn values into strings and all pass through put. The typed getters read through get
 * and fall back to the caller's default when a value is missing or cannot be parsed. Public
 * methods synchronize on the instance; the private put and get expect that lock to be held
 * already.
 */
package com.melsanor.util;

import com.melsanor.core.WIN_INIENTRY;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings in the manner of an ini file: values by section and key, both matched without regard
 * to case. Booleans are stored as "1" or "0", numbers in a locale-independent form. A value that
 * is missing or cannot be read gives the default.
 */
public class Profile
{
    /** Sections by lower-case name; each maps lower-case keys to {section, key, value}. */
    private final Map<String, Map<String, String[]>> sections = new LinkedHashMap<String, Map<String, String[]>>();

    public Profile()
    {
    }

    public Profile(WIN_INIENTRY[] entries)
    {
        add(entries);
    }

    public Profile(Profile profile)
    {
        // A null profile gives an empty copy; copying through getAllSections builds new entry
        // arrays rather than sharing the source's maps.
        if (profile != null)
            add(profile.getAllSections());
    }

    public synchronized void add(WIN_INIENTRY[] entries)
    {
        if (entries == null)
            return;
        for (int i = 0; i < entries.length; i++)
            add(entries[i]);
    }

    public synchronized void add(WIN_INIENTRY entry)
    {
        if (entry != null)
            put(entry.getSection(), entry.getKey(), entry.getValue());
    }

    public synchronized void addString(String section, String key, String value)
    {
        put(section, key, value);
    }

    public synchronized void addInteger(String section, String key, int value)
    {
        put(section, key, Integer.toString(value));
    }

    public synchronized void addBoolean(String section, String key, boolean value)
    {
        put(section, key, value ? "1" : "0");
    }

    public synchronized void addDouble(String section, String key, double value)
    {
        put(section, key, formatDouble(value));
    }

    private void put(String section, String key, String value)
    {
        // Lower-casing with a fixed locale keeps key matching the same whatever the default locale
        // is; a null section or key throws NullPointerException.
        String name = section.toLowerCase(Locale.ENGLISH);
        Map<String, String[]> entries = sections.get(name);
        if (entries == null)
        {
            entries = new LinkedHashMap<String, String[]>();
            sections.put(name, entries);
        }
        // A key that is already present in any case keeps its place in the order but takes the new
        // spelling: put("Main","Size","1") then put("MAIN","size","2") leaves one entry
        // {"MAIN","size","2"}.
        entries.put(key.toLowerCase(Locale.ENGLISH), new String[] {section, key, value});
    }

    private String get(String section, String key)
    {
        Map<String, String[]> entries = sections.get(section.toLowerCase(Locale.ENGLISH));
        if (entries == null)
            return null;
        String[] entry = entries.get(key.toLowerCase(Locale.ENGLISH));
        // Index 2 holds the value; indexes 0 and 1 hold the original section and key spellings.
        return entry == null ? null : entry[2];
    }

    public synchronized boolean entryExists(String section, String key)
    {
        Map<String, String[]> entries = sections.get(section.toLowerCase(Locale.ENGLISH));
        return entries != null && entries.containsKey(key.toLowerCase(Locale.ENGLISH));
    }

    public synchronized String getString(String section, String key, String defaultValue)
    {
        String value = get(section, key);
        return value == null ? defaultValue : value;
    }

    public synchronized int getInteger(String section, String key, int defaultValue)
    {
        String value = get(section, key);
        if (value == null)
            return defaultValue;
        try
        {
            // Surrounding blanks are allowed, so " 42 " gives 42, while "4.2" or a number outside
            // the int range gives the default.
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * "1", "true", "yes" and "on" and any other non-zero number are true; "0", "false", "no" and
     * "off" are false.
     */
    public synchronized boolean getBoolean(String section, String key, boolean defaultValue)
    {
        String value = get(section, key);
        if (value == null)
            return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off"))
            return false;
        try
        {
            // Any integer decides here, so "2" and "-1" are true and "0" is false; text such as
            // "maybe" gives the default.
            return Integer.parseInt(value) != 0;
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public synchronized double getDouble(String section, String key, double defaultValue)
    {
        String value = get(section, key);
        if (value == null)
            return defaultValue;
        try
        {
            // A ParseException from the locale-independent parser gives the default rather than
            // failing.
            return parseDouble(value);
        }
        catch (ParseException e)
        {
            return defaultValue;
        }
    }

    /**
     * @return every entry, section by section, in the order they were first added
     */
    public synchronized WIN_INIENTRY[] getAllSections()
    {
        List<WIN_INIENTRY> result = new ArrayList<WIN_INIENTRY>();
        // Sections come out in the order they were first created, and entries in the order their
        // keys were first added.
        for (Iterator<Map<String, String[]>> it = sections.values().iterator(); it.hasNext();)
        {
            for (Iterator<String[]> entries = it.next().values().iterator(); entries.hasNext();)
            {
                String[] entry = entries.next();
                result.add(new WIN_INIENTRY(entry[0], entry[1], entry[2]));
            }
        }
        return result.toArray(new WIN_INIENTRY[result.size()]);
    }

    public synchronized boolean isEmpty()
    {
        // put creates a section only together with an entry, so every section here holds at least
        // one entry.
        return sections.isEmpty();
    }

    /**
     * Formats a number the way profiles store it, whatever the locale.
     */
    public static String formatDouble(double value)
    {
        // Uses the same Util formatting as parseDouble reads, so a stored number reads back the
        // same under any locale.
        return Util.formatDouble(value, 5, 6, false);
    }

    /**
     * Reads a number the way profiles store it, whatever the locale.
     */
    public static double parseDouble(String value) throws ParseException
    {
        return Util.parseDouble(value, false);
    }
}
