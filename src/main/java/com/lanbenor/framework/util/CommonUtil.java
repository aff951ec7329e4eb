/*
 * Static helpers that never throw checked exceptions. toast posts its work through AQUtility to
 * show a Toast from any thread. join, wait and sleep restore the thread's interrupt flag instead
 * of throwing, and close ignores null and any failure. wait and notifyAll are meant to be used as
 * a pair on the same lock object.
 */
package com.lanbenor.framework.util;

import android.widget.Toast;

import com.androidquery.util.AQUtility;

import java.io.Closeable;

/**
 * 通用工具类：提示、线程等待与关闭流，均不抛出受检异常
 */
public final class CommonUtil {

	private CommonUtil() {
	}

	/**
	 * 在UI线程显示提示，可在任何线程调用
	 * 
	 * @param duration Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
	 * @param text 提示文字
	 */
	public static void toast(final int duration, final String text) {
		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				// Runs later, after the post, so text and duration are captured as finals;
				// AQUtility's context must be set by then.
				Toast.makeText(AQUtility.getContext(), text, duration).show();
			}
		});
	}

	/**
	 * 等待线程结束，被中断时返回
	 */
	public static void join(Thread thread) {
		try {
			thread.join();
		} catch (InterruptedException e) {
			// The exception is swallowed, so the interrupt flag is set again to let callers
			// further up still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 关闭流，忽略null和关闭时的错误
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 在lock上等待，直到notifyAll(lock)或被中断
	 */
	public static void wait(Object lock) {
		synchronized (lock) {
			try {
				// Returns on the first notify or interrupt after this call starts; a notifyAll
				// sent before the wait begins is not remembered.
				lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * 唤醒在lock上等待的所有线程
	 */
	public static void notifyAll(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * 睡眠
	 * 
	 * @return 正常睡完返回true，被中断返回false
	 */
	public static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
