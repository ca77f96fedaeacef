package com.gardazo.xpos.utils;

import com.gardazo.xpos.c;

public class e {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Logs one debug line naming the component that has just been created.
     */
    public static void a(String tag) {
        c.a(tag, tag + " created");
    }

    /**
     * The bytes as upper-case hex, or "" for null or empty.
     */
    public static String d(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte v : data) {
            sb.append(HEX[(v >> 4) & 0x0f]).append(HEX[v & 0x0f]);
        }
        return sb.toString();
    }
}
