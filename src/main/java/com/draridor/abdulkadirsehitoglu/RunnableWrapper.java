package com.draridor.abdulkadirsehitoglu;

/**
 * A Runnable that runs the Runnable it wraps.
 */
public class RunnableWrapper implements Runnable
{
    private final Runnable runnable;

    public RunnableWrapper(Runnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        runnable.run();
    }
}
