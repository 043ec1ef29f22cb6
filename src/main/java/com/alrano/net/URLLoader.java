/*
 * Fetches a URL with an HTTP GET through Task.run, stores the body in data and then raises
 * EVENT_COMPLETE with it.
 */
package com.alrano.net;

import com.alrano.event.EventHandler;
import com.alrano.util.net.HttpClient;
import com.alrano.util.thread.Task;

public class URLLoader
{
	public EventHandler EVENT_COMPLETE=new EventHandler();
	
	public void load(final String urlRequest)
	{
		Task.run(new Task.ITaskVoidMethod()
		{
			@Override
			public void execute()
			{
				data=HttpClient.doGet(urlRequest);				
				// Here this is the task object, not the URLLoader, so listeners receive the task
				// as the sender.
				EVENT_COMPLETE.execute(this, data);
			}
		});
	}
	
	public String data;
}
