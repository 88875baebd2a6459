/*
 * Callback with one no-argument method, used to signal that some work has completed.
 */
package com.welririo.client.engine;

public interface TaskCallback
{
	void onComplete();
}
