package com.garvilia.util;

/**
 * BASUTIL
 * Basic static utilities shared by the garvilia classes.
 */
public class BASUTIL
	{
	/**
	 * Return the current time in milliseconds.
	 */
	public static long GetCurTimeMS()
		{
		// Read the system clock
		return System.currentTimeMillis();
		}
	
	/**
	 * Throw a RuntimeException carrying the message when the
	 * condition is false.
	 */
	public static void Assert(
		boolean condition,
		String message)
		{
		// Does the condition fail?
		if(!condition)
			{
			throw new RuntimeException(message);
			}
		}
	}
