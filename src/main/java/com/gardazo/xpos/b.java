package com.gardazo.xpos;

/**
 * Build flag: true turns on the library's debug log lines.
 */
public class b {
    public static final boolean b = false;
}
