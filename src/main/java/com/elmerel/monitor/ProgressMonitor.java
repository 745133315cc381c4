package com.elmerel.monitor;

/**
 * Receives the progress of a long task, such as an index update.
 */
public interface ProgressMonitor
{
    /**
     * Called once when the task starts.
     * @param name Name of the task.
     * @param totalWork Number of work units that the task will report.
     */
    public void beginTask(String name, int totalWork);

    /**
     * Called each time some units of work are done.
     * @param work Number of units just done.
     */
    public void worked(int work);

    /**
     * Called once when the task ends, whether or not it succeeded.
     */
    public void done();
}
