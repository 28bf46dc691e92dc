package com.cyvilor.netconfig.model;

/**
 * A boolean posted on EventBus: true when smart link completed, false when it timed out.
 */
public class BoolHolder {
    private final boolean value;

    public BoolHolder(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
