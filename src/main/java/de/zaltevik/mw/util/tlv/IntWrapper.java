/*
 * Mutable int holder that lets parsers advance a shared offset.
 */
package de.zaltevik.mw.util.tlv;

public class IntWrapper {
    public int value;

    public IntWrapper(int v) {
        value = v;
    }
}
