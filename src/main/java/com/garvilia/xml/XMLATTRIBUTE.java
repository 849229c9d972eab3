package com.garvilia.xml;

/**
 * XMLATTRIBUTE
 * One name="value" pair of a tag.
 */
public class XMLATTRIBUTE
	{
	// Members
	public String Name;
	public String Value;
	public int Type;
	
	
	/**
	 * Constructor.
	 */
	public XMLATTRIBUTE(
		String name,
		String value,
		int type)
		{
		// Initialize members
		Name = name;
		Value = value;
		Type = type;
		}
	
	// Overrides
	public String toString()
		{
		return Name + "=\"" + Value + "\"";
		}
	}
