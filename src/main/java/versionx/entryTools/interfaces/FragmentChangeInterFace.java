/*
 * Declares one no-argument, no-result callback that implementing classes must provide.
 */
package versionx.entryTools.interfaces;

public interface FragmentChangeInterFace {
    public void fragmentBecameVisible();
}
