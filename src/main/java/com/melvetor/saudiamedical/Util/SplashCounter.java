/*
 * Keeps one process-wide int in a static field, read and set through static accessors.
 */
package com.melvetor.saudiamedical.Util;

public class SplashCounter {

    public static int counter = 0;

    public static int getCounter ()
    {
        return counter;
    }

    public static void setCounter (int count)
    {
        counter = count;
    }
}
