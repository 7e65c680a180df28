package com.esri.gw.async;

/**
 * Does the job of one type of job message.
 */
public interface JobProcessor
{
	void execute(JobMessage jobMessage);
}
