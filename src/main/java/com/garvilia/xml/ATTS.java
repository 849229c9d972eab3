package com.garvilia.xml;

import java.util.Vector;

/**
 * ATTS
 * The attributes of one tag, in the order they were written.
 */
public class ATTS
	{
	// Members
	private Vector Attributes;
	
	
	/**
	 * Constructor.
	 */
	public ATTS()
		{
		// Start empty
		Attributes = new Vector();
		}
	
	/**
	 * Add an attribute at the end.
	 */
	public void Add(XMLATTRIBUTE attribute)
		{
		// Add the attribute to vector
		Attributes.addElement(attribute);
		}
	
	/**
	 * Return how many attributes there are.
	 */
	public int Count()
		{
		// Return how many
		return Attributes.size();
		}
	
	/**
	 * Return the attribute at the index.
	 */
	public XMLATTRIBUTE Get(int index)
		{
		// Retrieve the attribute
		return (XMLATTRIBUTE) Attributes.elementAt(index);
		}
	
	// Overrides
	public String toString()
		{
		// List the attributes, separated by spaces
		StringBuffer ret = new StringBuffer();
		for(int i = 0; i < Count(); i++)
			{
			// Separate from the previous one
			if(i > 0)
				{ ret.append(' '); }
			ret.append(Get(i));
			}
		return ret.toString();
		}
	}
