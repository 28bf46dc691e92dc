package com.cyvilor.netconfig.model;

/**
 * An int posted on EventBus, e.g. the new Wi-Fi state.
 */
public class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
