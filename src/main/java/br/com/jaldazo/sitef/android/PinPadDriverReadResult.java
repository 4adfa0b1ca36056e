/*
 * Holds one read's outcome in three public, mutable fields, and callers check error and complete
 * before they use data.
 */
package br.com.jaldazo.sitef.android;

/**
 * Result of one IPinPadDriver read: the data read, whether the read failed, and whether it
 * completed (neither error nor complete means keep waiting).
 */
public class PinPadDriverReadResult<T> {
    public T data;
    public boolean error;
    public boolean complete;
}
