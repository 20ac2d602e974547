/*
 * The phone under an action camera stream (the host's part): cellular network with internet, the camera's
 * Wi-Fi without, the camera's preview playable by the media player, an H.264 encoder; and time passing,
 * the maker's native player (not rebuilt) feeding the camera's frames to the engine while it streams.
 */
package com.soltania.avlib.actioncam;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.soltania.avlib.core.MediaCodec264Encoder;
import com.soltania.avlib.core.RtmpWrapper;
import com.soltania.live.host.Phone;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.net.NetworkCapabilities.*;
import static org.robolectric.Shadows.shadowOf;

public class ActionCamHost {
    private static Network cellular, cameraWifi;
    private static Activity activity;
    private static boolean networksUp;

    /** Sets up the phone, the camera's preview stream at previewUrl, and gives an activity to stream from. */
    public static Activity phone(String previewUrl) {
        Phone.setUp(true);
        // Preview playback lasts 3,600,000 ms (one hour) and takes 300 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(previewUrl), new ShadowMediaPlayer.MediaInfo(3_600_000, 300));
        // Static state is reset, since every call shares these fields.
        networksUp = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, registered network callbacks would never hear of the networks.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkCallbacksEnabled(true);
        // Overrides getByName so lookups on this network go through the JVM's resolver.
        cellular = new Network(100) {
            @Override // the phone's resolver on its cellular network (on the JVM: the machine's)
            public InetAddress getByName(String host) throws UnknownHostException {
                return InetAddress.getByName(host);
            }
        };
        cameraWifi = ShadowNetwork.newInstance(101);
        return activity;
    }

    /** The phone joins the cellular network and the camera's Wi-Fi. */
    public static void networksUp() {
        // Only sets a flag. runUntil then announces the networks again on every pass.
        networksUp = true;
    }

    /** Tells the networks to the callbacks that match them, as the system does for each new request. */
    private static void announceNetworks() {
        network(cellular, TRANSPORT_CELLULAR, true);
        network(cameraWifi, TRANSPORT_WIFI, false);
    }

    private static void network(Network network, int transport, boolean internet) {
        NetworkCapabilities.Builder caps = new NetworkCapabilities.Builder().addTransportType(transport);
        for (int c : new int[]{NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN,
                NET_CAPABILITY_NOT_VCN_MANAGED, internet ? NET_CAPABILITY_INTERNET : NET_CAPABILITY_NOT_VPN}) {
            caps.addCapability(c);
        }
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkCapabilities(network, caps.build());
    }

    /** Lets up to ms pass (phone clock and real time) until done holds; while streaming, frames reach the engine at ~30 fps. */
    public static boolean runUntil(long ms, BooleanSupplier done) throws InterruptedException {
        MediaCodec264Encoder encoder = MediaCodec264Encoder.getInstance();
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); ) {
            // done is checked before the deadline, so the call still returns true if done holds at
            // the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Status 3 means streaming. The encoder starts on the first such pass and is left
            // running.
            if (RtmpWrapper.getStreamerStatus() == 3) {
                if (!encoder.isEncoding()) {
                    encoder.init(320, 240, 30);
                    encoder.startEncoder();
                }
                // 320 * 240 * 3 / 2 = 115,200 bytes, one YUV 4:2:0 frame of zeros.
                encoder.onEncode(new byte[320 * 240 * 3 / 2], -1);
            }
            if (networksUp) {
                announceNetworks();
            }
            Phone.showSurfaces(activity.getWindow().getDecorView());
            // Advances the looper's clock by 33 ms and also sleeps 33 ms, so phone time and real
            // time move together.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            Thread.sleep(33);
        }
        return true;
    }
}
