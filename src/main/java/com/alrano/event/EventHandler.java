/*
 * Keeps a list of listener actions and calls each of them, in the order added, when the event is
 * executed. The list is created on first add, and equal actions are stored once. execute calls
 * handlers from a snapshot, so a handler that adds or removes actions does not disturb the loop.
 */
package com.alrano.event;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EventHandler<T>
{
	
	public interface Action<T>
	{
		public void execute(Object sender,T arg1);
	}
	List<Action<T>> hanlders;
	public synchronized void add(Action<T> action)
	{
		if(hanlders==null)
		{
			hanlders=new LinkedList<Action<T>>();
		}
		if(hanlders.contains(action))
		{
			return;
		}
		hanlders.add(action);
	}
	public synchronized void remove(Action action)
	{
		if(hanlders==null)
		{
			return;
		}
		else if(hanlders.contains(action))
		{
			hanlders.remove(action);
		}
	}
	/**
	 * Reused buffer for the snapshot; it is emptied after each run.
	 */
	ArrayList<Action<T>> actionExecuteQueue=new ArrayList<Action<T>>(5);
	public synchronized void execute(Object sender,T args)
	{
		if(hanlders==null)
		{
			return ;
		}
		for(Action<T> action:hanlders)
		{
			actionExecuteQueue.add(action);
		}
		for(Action<T> action:actionExecuteQueue)
		{
			try
			{
				action.execute(sender,args);	
			}
			catch(Exception e)
			{
				// A failing handler is logged and the remaining handlers still run.
				e.printStackTrace();
			}
		}
		actionExecuteQueue.clear();
	}
	
	public void clear()
	{
		hanlders=new LinkedList<EventHandler.Action<T>>();
	}
	
}
