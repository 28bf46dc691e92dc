/*
 * Stand-in for part of an outside smart-link library that the app calls by its short names and that
 * no registry serves. Written from its callers.
 */
package com.d.b.b;

import com.d.b.b_2;

/**
 * The protocol version 7 linker.
 */
public class a extends b_2 {
    private static final a INSTANCE = new a();

    private a() {
        super(7);
    }

    public static a h() {
        return INSTANCE;
    }
}
