/*
 * Mutable holder for a CPU usage text and the ints vss and pss.
 */
package com.bravetor.kiden.videoplayer;

public class QosObject {
    public String cpuUsage;
    public int vss;
    public int pss;
}
