package com.lanbenor.findapp.utils;

import com.lanbenor.framework.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * similar to {@link java.util.concurrent.ThreadPoolExecutor}, but supports task priority, key-mapping，task
 * execute-mode flag$PRIORITY_MASK_EXECUTE.<br/>
 */

public class PriorityThreadExecutor<K, V> extends ThreadPoolExecutor {

	/**
	 * the highest-priority ，when submitted and still waiting in the queue,
	 * the pool size is temporarily increased and the posting thread blocks
	 * until the task has left the queue.
	 */
	public static final int PRIORITY_MASK_EXECUTE = 1 << 30;

	/** scope used by containsMappedTask */
	public enum Scope {
		ALL_TASK, WAITING_TASK, EXECUTING_TASK;
	}

	/**
	 * Maps a task key to its queued or running future. An entry is added in execute when the key
	 * is non-null and removed in afterExecute or removeMappedTask. ConcurrentHashMap rejects null
	 * keys, so unkeyed tasks are never tracked, and a second task with the same key replaces the
	 * first in this map.
	 */
	private Map<K, PriorityFuture<?>> mMappedTaskList;

	/**a compact struct used to pass params to {@link ThreadPoolExecutor#newTaskFor(Callable)} */
	private static class CallableWrapper<T> implements Callable<T> {

		private Callable<T> callable;
		private int priority;
		private Object key, object;

		/**
		 * Carries priority, key and object through submit(Callable) into newTaskFor, whose
		 * signature only takes a Callable.
		 */
		private CallableWrapper(Callable<T> callable, int priority,
				Object key, Object object) {
			this.callable = callable;
			this.priority = priority;
			this.key = key;
			this.object = object;
		}

		// compact struct
		@Override
		public T call() throws Exception {
			// Never reached in normal use, because the PriorityFuture constructor unwraps the
			// inner callable and runs that instead.
			throw new IllegalAccessException(
					"CallableWrapper can not be called.");
		}
	}

	/** priorityfuture */
	private static class PriorityFuture<T> extends FutureTask<T> implements
			Comparable<PriorityFuture<T>> {

		private int priority;
		private Object key, object;

		/**
		 * if params is
		 * {@link PriorityThreadExecutor.CallableWrapper<T>},then pass the
		 * callable,priority and key to relative fields to supply
		 * {@link ThreadPoolExecutor#newTaskFor(Callable)} etc. functions to
		 * some extend
		 */
		@SuppressWarnings("unchecked")
		public PriorityFuture(Callable<T> callable) {
			// The unwrap happens inside the super call because super() must come first. A plain
			// callable keeps priority 0 and a null key.
			super(callable instanceof PriorityThreadExecutor.CallableWrapper ? ((PriorityThreadExecutor.CallableWrapper<T>) callable).callable
					: callable);
			if (callable instanceof PriorityThreadExecutor.CallableWrapper) {
				this.priority = ((PriorityThreadExecutor.CallableWrapper<T>) callable).priority;
				this.key = ((PriorityThreadExecutor.CallableWrapper<T>) callable).key;
				this.object = ((PriorityThreadExecutor.CallableWrapper<T>) callable).object;
			}
		}

		// higher priority value sorts first
		@Override
		public int compareTo(PriorityFuture<T> other) {
			// Uses comparisons rather than subtraction, so values near PRIORITY_MASK_EXECUTE
			// cannot overflow. Equal priorities compare as 0, and PriorityBlockingQueue gives no
			// order among ties.
			int ret = 0;
			if (this != other) {
				if (other == null)
					ret = -1;
				else if (this.priority < other.priority)
					ret = 1;
				else if (this.priority != other.priority)
					ret = -1;
			}
			return ret;
		}
	}

	// different constructors

	public PriorityThreadExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			PriorityBlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
			RejectedExecutionHandler handler) {
		// The queue is unbounded, so ThreadPoolExecutor never grows past corePoolSize. Runnables
		// passed straight to execute that end up queued must be Comparable, or the queue throws
		// ClassCastException.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory, handler);
		mMappedTaskList = new ConcurrentHashMap<K, PriorityFuture<?>>();
	}

	public PriorityThreadExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory,
			RejectedExecutionHandler handler) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				new PriorityBlockingQueue<Runnable>(), threadFactory, handler);
	}

	public PriorityThreadExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit, threadFactory,
				new AbortPolicy());
	}

	public PriorityThreadExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				Executors.defaultThreadFactory());
	}

	/**
	 * Fixed-size pool; the keep-alive time has no effect because the core and maximum sizes are
	 * equal.
	 */
	public PriorityThreadExecutor(int nThreads) {
		this(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS);
	}

	public PriorityThreadExecutor(int nThreads, ThreadFactory threadFactory) {
		this(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, threadFactory);
	}

	// submit overloads like {@link ThreadPoolExecutor}, with a priority param

	/** common task */
	public Future<?> submit(Runnable task, int priority) {
		return submit(Executors.callable(task), priority);
	}

	public <T> Future<T> submit(Runnable task, T result, int priority) {
		return submit(Executors.callable(task, result), priority);
	}

	public <T> Future<T> submit(Callable<T> task, int priority) {
		// A null key means priority-only tasks never enter the mapped list.
		return submit(new CallableWrapper<T>(task, priority, null, null));
	}

	// mapped task

	/**
	 * mapped task can cancel，change priority,eg:getMappedTaskList,containsMappedTask,cancelMappedTask,changeMappedTask
	 */
	public Future<?> submit(Runnable task, K key, V object) {
		return submit(Executors.callable(task), key, object);
	}

	public <T> Future<T> submit(Runnable task, T result, K key, V object) {
		return submit(Executors.callable(task, result), key, object);
	}

	public <T> Future<T> submit(Callable<T> task, K key, V object) {
		// mapped task with default priority 0
		return submit(new CallableWrapper<T>(task, 0, key, object));
	}

	// mappedtask & priority combination

	/**
	 * mapped task can cancel，change priority,eg:getMappedTaskList,containsMappedTask,cancelMappedTask,changeMappedTask
	 */
	public Future<?> submit(Runnable task, int priority, K key, V object) {
		return submit(Executors.callable(task), priority, key, object);
	}

	public <T> Future<T> submit(Runnable task, T result, int priority, K key,
			V object) {
		return submit(Executors.callable(task, result), priority, key, object);
	}

	public <T> Future<T> submit(Callable<T> task, int priority, K key, V object) {
		return submit(new CallableWrapper<T>(task, priority, key, object));
	}

	// task manager
	/** get all mapped tasks */
	public Map<K, ?> getMappedTaskList() {
		// Returns the live internal map, not a copy.
		return mMappedTaskList;
	}

	/** get mapped tasks whose priority is lower or equal to the specified */
	public Map<K, ?> getMappedTaskList(int priority) {
		// Builds a snapshot; iterating a ConcurrentHashMap is weakly consistent, so concurrent
		// changes may or may not show up.
		Map<K, PriorityFuture<?>> filterTaskList = new HashMap<K, PriorityFuture<?>>();
		for (Map.Entry<K, PriorityFuture<?>> entry : mMappedTaskList.entrySet())
			if (entry.getValue().priority <= priority)
				filterTaskList.put(entry.getKey(), entry.getValue());
		return filterTaskList;
	}

	/** get number of mapped tasks */
	public int getMappedTaskCount() {
		return mMappedTaskList.size();
	}

	/** get a mapped task */
	public Future<?> getMappedTask(K key) {
		return mMappedTaskList.get(key);
	}

	/** remove a mapped task from the mapping and from the waiting queue */
	public Future<?> removeMappedTask(K key) {
		// Only a waiting task leaves the queue here. A running task keeps running but is no longer
		// reachable by key.
		Future<?> task = mMappedTaskList.remove(key);
		if (task != null)
			getQueue().remove(task);
		return task;
	}

	/** remove a task will try to be cancelled considering its state. */
	public Future<?> cancelMappedTask(K key, boolean mayInterruptIfRunning) {
		// The task is unmapped and dequeued first, so a cancelled waiting task is never picked up
		// by a worker.
		Future<?> task = removeMappedTask(key);
		if (task != null)
			task.cancel(mayInterruptIfRunning);
		return task;
	}

	/**
	 * change priority of a waiting mapped task, and do no harmful to a executing mapped task
	 */
	public boolean changeMappedTask(K key, int priority) {
		PriorityFuture<?> task = mMappedTaskList.get(key);
		// The priority may only change while the task is out of the queue, since
		// PriorityBlockingQueue does not reorder an element in place. Re-queuing goes through
		// execute, so it can block or be rejected like a new submission.
		if (task != null && getQueue().remove(task)) {
			task.priority = priority;
			execute(task);
			return true;
		}
		return false;
	}

	/** whether a mapped task exist，default in all tasks */
	public boolean containsMappedTask(K key, Scope... scope) {
		boolean ret = false;
		// Only scope[0] is read. EXECUTING_TASK means mapped but not in the queue.
		PriorityFuture<?> task = mMappedTaskList.get(key);
		if (task != null)
			if (scope.length == 0 || scope[0] == Scope.ALL_TASK) // default is ALL_TASK
				ret = true;
			else if (scope[0] == Scope.WAITING_TASK)
				ret = getQueue().contains(task);
			else if (scope[0] == Scope.EXECUTING_TASK && !getQueue().contains(task))
				ret = true;
		return ret;
	}

	/** getTaskKey */
	@SuppressWarnings("unchecked")
	public static <K> K getTaskKey(Future<?> task) {
		// Futures not created by this executor give null, or 0 for the priority.
		return task instanceof PriorityFuture ? (K) ((PriorityFuture<?>) task).key
				: null;
	}

	/** getTaskObject */
	@SuppressWarnings("unchecked")
	public static <V> V getTaskObject(Future<?> task) {
		return task instanceof PriorityFuture ? (V) ((PriorityFuture<?>) task).object
				: null;
	}

	/** getTaskPriority */
	public static int getTaskPriority(Future<?> task) {
		return task instanceof PriorityFuture ? ((PriorityFuture<?>) task).priority
				: 0;
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		// Routes Runnable submissions through the Callable path so every queued task is a
		// Comparable PriorityFuture.
		return newTaskFor(Executors.callable(runnable, value));
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return new PriorityFuture<T>(callable);
	}

	/**
	 * mapped task and its priority & mappingkey will be retained until the task completed，even when stub in
	 * WAITIING_QUEUE.
	 */
	@Override
	public void execute(Runnable command) {
		// The key is mapped before super.execute, so afterExecute of a fast task cannot run before
		// the put and leave a stale entry.
		if (command instanceof PriorityFuture
				&& ((PriorityFuture<?>) command).key != null)
			mMappedTaskList.put((K) ((PriorityFuture<?>) command).key, (PriorityFuture<?>) command);

		super.execute(command);

		// if the mask is set, the maximum and core pool size are temporarily increased
		if (getQueue().peek() == command
				&& (command instanceof PriorityFuture)
				&& ((PriorityFuture<?>) command).priority >= PRIORITY_MASK_EXECUTE) {
			// Maximum is raised before core because ThreadPoolExecutor rejects a core size above
			// the maximum. Raising core starts a thread that takes the head of the queue.
			setMaximumPoolSize(getMaximumPoolSize() + 1);
			setCorePoolSize(getCorePoolSize() + 1);

			// wait until the task has left the queue
			while (getQueue().peek() == command && CommonUtil.sleep(100))
				if (isShutdown())
					break;

			// restore
			setCorePoolSize(getCorePoolSize() - 1);
			// Core is restored before maximum for the same ordering rule as above.
			setMaximumPoolSize(getMaximumPoolSize() - 1);
		}
	}

	// if there are some task is completed by pool，will trigger ths method
	@Override
	protected void afterExecute(Runnable command, Throwable throwable) {
		// Runs on the worker thread after the task finishes, whether it completed normally or
		// threw.
		if (command instanceof PriorityFuture
				&& ((PriorityFuture<?>) command).key != null)
			((ConcurrentHashMap<K, PriorityFuture<?>>) mMappedTaskList).remove(
					((PriorityFuture<?>) command).key, command);

		super.afterExecute(command, throwable);
	}
}
