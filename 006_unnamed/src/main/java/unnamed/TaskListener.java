package unnamed;

/**
 * Receives notifications about the progress of a task.
 */
interface TaskListener {
	/**
	 * Invoked when the task begins.
	 */
	void onBegin();

	/**
	 * Invoked when the task is completed.
	 */
	void onComplete();

	/**
	 * Invoked when the task fails to complete.
	 * @param exception the exception that occurred
	 */
	void onFail(Exception exception);
}
