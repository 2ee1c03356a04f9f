/*
 * Flow-layout view that holds a weak reference to one background task, so the task can be found
 * through the view without the view keeping it alive.
 */
package com.mivelin.winnipegbuslive.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.wefika.flowlayout.FlowLayout;

import java.lang.ref.WeakReference;

public class AsyncRoutesGroup extends FlowLayout
{

	private WeakReference<AsyncTask> taskReference;
	
	public AsyncRoutesGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setTask(AsyncTask ref)
	{
		taskReference = new WeakReference<AsyncTask>(ref);
	}
	
	public AsyncTask getTask()
	{
		// Stays null when no task was set or the task has been garbage-collected.
		AsyncTask task = null;
		if (taskReference != null)
		{
			task = taskReference.get();
		}
		
		return task;
	}

}
