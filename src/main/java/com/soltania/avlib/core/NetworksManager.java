package com.soltania.avlib.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

import com.soltania.avlib.utils.L;

/**
 * Finds the two networks an action camera stream needs: the cellular one that reaches the
 * internet and the Wi-Fi one of the camera (which has no internet). Both are requested from
 * ConnectivityManager, which keeps them up while requested.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworksManager {

    public interface INetworks {
        void onStarted();

        /**
         * Called on the handler thread each time both networks are available.
         */
        void onNetworks(Network cellularNetwork, Network wifiNetwork);

        /**
         * Both networks were not found within the detection timeout.
         */
        void onTimeout();
    }

    private ConnectivityManager connectivityManager;
    /**
     * Bound to the looper of the thread that builds this object. Every network change and listener
     * call runs there, so the fields need no locking.
     */
    private Handler handler = new Handler();
    private int timeoutMillis = 15000;
    private boolean paused;
    private INetworks listener;
    private Network cellularNetwork, wifiNetwork;
    private ConnectivityManager.NetworkCallback cellularCallback, wifiCallback;
    /**
     * Skipped while paused, so a timeout that fires during a pause is lost rather than reported
     * later.
     */
    private Runnable timeoutTask = () -> {
        if (listener != null && !paused) {
            listener.onTimeout();
        }
    };

    public NetworksManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setNetworksDetectionTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public Network getCellularNetwork() {
        return cellularNetwork;
    }

    /**
     * Reports the networks at once when both are known, else waits for them up to the timeout.
     * The requests are made once and kept until release, so a running stream keeps its network.
     */
    public void findNetworks(INetworks listener) {
        this.listener = listener;
        listener.onStarted();
        // Both requests are made together, so a set cellularCallback means wifiCallback is set
        // too.
        if (cellularCallback == null) {
            cellularCallback = request(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), true);
            // Removing INTERNET makes it not required, so a Wi-Fi network without internet access
            // also matches.
            wifiCallback = request(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), false);
        }
        // Only one timeout is ever pending, even when findNetworks is called again before the last
        // search ends.
        handler.removeCallbacks(timeoutTask);
        if (cellularNetwork != null && wifiNetwork != null) {
            // Posted rather than called, so the listener hears onStarted first and onNetworks only
            // after this method returns.
            handler.post(() -> onNetworkChanged(true, cellularNetwork));
        } else {
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    private ConnectivityManager.NetworkCallback request(NetworkRequest request, boolean cellular) {
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Runs on a ConnectivityManager thread; posting moves the change to the handler
                // thread.
                handler.post(() -> onNetworkChanged(cellular, network));
            }

            @Override
            public void onLost(Network network) {
                // Clears the stored network of this transport, so nothing is reported until one is
                // available again.
                handler.post(() -> onNetworkChanged(cellular, null));
            }
        };
        connectivityManager.requestNetwork(request, callback);
        return callback;
    }

    private void onNetworkChanged(boolean cellular, Network network) {
        L.LOG("NET: " + (cellular ? "cellular " : "wifi ") + network);
        if (cellular) {
            cellularNetwork = network;
        } else {
            wifiNetwork = network;
        }
        // Reports only when both are known and a listener waits. The timeout is dropped first so
        // it cannot follow a success.
        if (cellularNetwork != null && wifiNetwork != null && listener != null && !paused) {
            handler.removeCallbacks(timeoutTask);
            listener.onNetworks(cellularNetwork, wifiNetwork);
        }
    }

    /**
     * Stops reporting until onResume; the network requests stay.
     */
    public void onPause() {
        paused = true;
        handler.removeCallbacks(timeoutTask);
    }

    public void onResume() {
        paused = false;
    }

    /**
     * Gives back the network requests and forgets the listener and the networks.
     */
    public void release() {
        // Drops the pending timeout and any queued network changes, so nothing reaches the
        // listener after release.
        handler.removeCallbacksAndMessages(null);
        if (cellularCallback != null) {
            connectivityManager.unregisterNetworkCallback(cellularCallback);
            cellularCallback = null;
        }
        if (wifiCallback != null) {
            connectivityManager.unregisterNetworkCallback(wifiCallback);
            wifiCallback = null;
        }
        listener = null;
        cellularNetwork = null;
        wifiNetwork = null;
    }
}
