package com.melsanor.markupbean;

/**
 * Class to describe a pair of values consisting of a
 * markup layer and an entity in that layer.
 * 
 */
public class LayerEntityPair
{

/**
 * Either field may be null when no layer or entity applies.
 */
public MarkupLayer layer = null;
public MarkupEntity entity = null;

}
