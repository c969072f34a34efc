/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: decides what the back key
 * does in a BaseDialog. True means the key was handled and the dialog stays.
 */
package com.dorrevik.widget.base;

public interface BackHandler {
    boolean handleBack();
}
