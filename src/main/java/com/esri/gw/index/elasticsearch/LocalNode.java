package com.esri.gw.index.elasticsearch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A search node in this JVM: one node of its own, its data under a folder, its transport on a free
 * loopback port and no HTTP.
 */
public class LocalNode extends Node {

    private LocalNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
    }

    /** Starts a node whose home is the folder. */
    public static LocalNode start(String home) throws Exception {
        // a second node in the JVM must not set Netty's processor count again
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        Settings settings = Settings.builder()
                .put("path.home", home)
                .put("node.name", "gw")
                .put("transport.type", "netty4")
                .put("http.enabled", false)
                .put("network.host", InetAddress.getLoopbackAddress().getHostAddress())
                .put("transport.tcp.port", freePort())
                .put("discovery.type", "single-node")
                .build();
        LocalNode node = new LocalNode(settings);
        node.start();
        return node;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
