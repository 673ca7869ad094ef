/*
 * Runs work either on a shared cached thread pool or queued, in posting order, on the main
 * thread's looper.
 */
package thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils
{
	/**
	 * A cached pool reuses idle threads and creates new ones without an upper bound.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/** 在工作线程执行 */
	public static void runTask(Runnable r)
	{
		POOL.execute(r);
	}

	/** 调用方在此做WebView和AsyncTask的工作，所以在主线程执行 */
	public static void runInBackground(Runnable r)
	{
		MAIN.post(r);
	}
}
