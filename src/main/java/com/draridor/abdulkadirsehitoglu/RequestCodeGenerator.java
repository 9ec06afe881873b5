package com.draridor.abdulkadirsehitoglu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing request codes for PendingIntents, safely across threads.
 */
public final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator()
    {
    }

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
