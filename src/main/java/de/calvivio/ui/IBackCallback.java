/*
 * Back-key hook: the fragments here return false after handling back themselves.
 */
package de.calvivio.ui;

public interface IBackCallback {
    boolean onBackPressed();
}
