/*
 * Forwards capability changes and network loss on any watched network to
 * TrackingService.watchNetworkChanged with its manager and service. Both events take the same
 * path, and the other callbacks keep their default behaviour.
 */
package com.telmerel.dctrack

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class WatchNetworkCallback(
    private val manager: ConnectivityManager,
    private val service: TrackingService
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        TrackingService.watchNetworkChanged(manager, service)
    }

    override fun onLost(network: Network) {
        TrackingService.watchNetworkChanged(manager, service)
    }
}
