package com.garvilia.util;

import java.io.PrintStream;

/**
 * MCTRACE
 * The message component: writes trace lines to a stream. Plain
 * traces are written only when verbose; errors always are.
 */
public class MCTRACE
	{
	// Members
	//
	private PrintStream Out;
	private boolean Verbose;
	
	
	/**
	 * Constructor.
	 */
	public MCTRACE(
		PrintStream out,
		boolean verbose)
		{
		// Init our members
		Out = out;
		Verbose = verbose;
		}
	
	/**
	 * Trace a step, only when verbose.
	 */
	public void Trace(String message)
		{
		// Write the line if asked to
		if(Verbose)
			{ Out.println(message); }
		}
	
	/**
	 * Trace a call, only when verbose.
	 */
	public void TraceCall(String message)
		{
		// Same as a step
		Trace(message);
		}
	
	/**
	 * Trace an error; always written.
	 */
	public void TraceError(String message)
		{
		// Write the line
		Out.println("ERROR: " + message);
		}
	
	/**
	 * Trace a message and the exception; always written.
	 */
	public void Trace(
		String message,
		Exception e)
		{
		// Write the message and the exception
		Out.println("ERROR: " + message + " " + e);
		}
	
	/**
	 * Trace a message and the current stack; always written.
	 */
	public void TraceStack(String message)
		{
		// Write the message followed by the stack
		new Throwable(message).printStackTrace(Out);
		}
	}
