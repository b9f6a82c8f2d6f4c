/*
 * Checked exception, with or without a message, that callers must catch or declare.
 */
package com.dalrivio.exceptionHandlers;

public class ProcessingException extends Exception{

	public ProcessingException()
    {
        super();
    }
	public ProcessingException(String message)
    {
        super(message);
    }

}
