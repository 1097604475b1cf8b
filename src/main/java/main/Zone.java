/*
 * Holds four short rectangle edges and a flags value, with no behavior.
 */
package main;

public final class Zone {
    short left;
    short top;
    short right;
    short bottom;
    short flags;
}
