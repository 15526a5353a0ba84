/*
 * Result holder for one HttpUtil request. taskId lets a callback shared by several requests tell
 * them apart, and error is null exactly when the request succeeded.
 */
package com.prilador.sdk.net;

import com.prilador.sdk.api.ErrorCode;

/** One HTTP task: its id, the parsed result, or the error that ended it. */
public class TaskEntity {
	public int taskId;
	public Object result;
	public ErrorCode error;

	public interface TaskCallback {
		/** Called on the main thread with this TaskEntity. */
		void onTaskSuccess(Object result);

		/**
		 * Called on the main thread with the TaskEntity, whose error is set.
		 */
		void onTaskFailed(Object result);
	}
}
