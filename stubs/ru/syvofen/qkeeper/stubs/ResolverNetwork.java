// Stand-in for the device's resolver under Robolectric: Network.openConnection asks the
// device's per-network resolver (InetAddress.getAllByNameOnNet), which the JVM lacks. This
// shadow resolves with java.net.InetAddress instead. Registered in robolectric.properties.
package ru.syvofen.qkeeper.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ResolverNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // Which Network this is makes no difference; every instance resolves through the JVM's one
        // resolver.
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
