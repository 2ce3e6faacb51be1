/*
 * Abstract base holding one loaded flag that subclasses set through setLoaded.
 */
package com.dranoto.sdk.theme;

/**
 * Base of the themes ThemeProvider builds and caches. A theme marks itself loaded once its
 * source was read through.
 */
public abstract class PangTheme {
    private boolean loaded;

    protected void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
