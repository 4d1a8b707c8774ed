package com.garnelix.gaming.arxcontrolapp.dantediscovery;

/**
 * Callbacks come from both the UI thread and the timer thread, depending on the event.
 */
public interface DanteDiscovererListener
{
    void didFindNewDanteServer(DanteServer server);
    void didLoseDanteServer(DanteServer server);

    /**
     * Called when our visibility changed for a given server
     */
    void visiblityChangedForServer(DanteServer server);

    void latencyChanged(DanteServer server);
}
