/*
 * Runs a given method on its own thread and lets callers block until it ends, then read its return
 * value. The worker clears t when done, and TaskAwaiter joins that thread before returning result.
 */
package com.alrano.util.thread;

public class Task<T> {

	public interface ITaskMethod<T> {
		public T execute();
	}
	public interface ITaskVoidMethod {
		public void execute();
	}

	volatile Thread t;
	T result;
	ITaskMethod<T> taskMethod;
	ITaskVoidMethod taskVoidMethod;
	TaskAwaiter awaiter = new TaskAwaiter();

	public Task(ITaskMethod<T> taskMethod) {
		this.taskMethod = taskMethod;
	}
	public Task(ITaskVoidMethod taskVoidMethod) {
		this.taskVoidMethod = taskVoidMethod;
	}

	public Task<T> start() {
		// A second start throws while the worker runs; once it finishes and clears t, the task can
		// be started again.
		if (t != null) {
			throw new RuntimeException("Thread is running");
		}
		t = new Thread(new RunnableImpl());
		t.start();
		return this;
	}

	public static <T> Task<T> run(ITaskMethod<T> taskMethod) {
		return new Task<T>(taskMethod).start();
	}
	public static Task<Void> run(ITaskVoidMethod taskVoidMethod) {
		return new Task<Void>(taskVoidMethod).start();
	}

	public TaskAwaiter getAwaiter() {
		return awaiter;
	}

	class RunnableImpl implements Runnable {
		public void run() {
			try {
				if (taskMethod != null) {
					// Written before the volatile t is cleared, so a reader that sees t as null
					// also sees this value.
					result = taskMethod.execute();
				} else if (taskVoidMethod != null) {
					taskVoidMethod.execute();
				}
			} finally {
				t = null;
			}
		}
	}

	public class TaskAwaiter {
		public T getResult() {
			// The worker clears t when it finishes, so read it once
			Thread thread = t;
			try {
				if (thread != null) {
					thread.join();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// For a void method, or one that threw, this is the previous value, or null if none
			// was ever set.
			return result;
		}
	}

}
