/*
 * Abstract ContentProvider base holding one Boolean flag kept separately for each thread.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
