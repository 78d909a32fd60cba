/*
 * Callback that a background task calls with its result when it finishes.
 */
package lct.belrara.utils;

public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T result);
}
