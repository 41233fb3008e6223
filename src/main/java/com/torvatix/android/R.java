package com.torvatix.android;

/**
 * Stand-in for the generated resource class.
 */
public final class R {
    private R() { }
}
