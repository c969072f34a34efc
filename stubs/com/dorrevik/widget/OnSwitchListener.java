/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: told when a SlipSwitch turns.
 */
package com.dorrevik.widget;

public interface OnSwitchListener {
    void onSwitchChanged(SlipSwitch v, boolean isSwitchOn);
}
