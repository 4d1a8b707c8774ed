/*
 * Grades a server's average latency from poor up to perfect.
 */
package com.garnelix.gaming.arxcontrolapp.dantediscovery;

public enum DanteServerLatencyState
{
    DANTE_LATENCY_POOR,
    DANTE_LATENCY_MEDIUM,
    DANTE_LATENCY_GOOD,
    DANTE_LATENCY_PERFECT
}
