/*
 * Holds one span as a mutable pair of start and end values.
 */
package de.solvora.servermonitor;

public class OnlinePeriod {
    public long start;
    public long end;
    public OnlinePeriod(long start, long end) { this.start = start; this.end = end; }
}
