package com.elmerel.monitor;

/**
 * Progress monitor that ignores every call.
 */
public class NullProgressMonitor implements ProgressMonitor
{
    public void beginTask(String name, int totalWork) { ; }

    public void worked(int work) { ; }

    public void done() { ; }
}
