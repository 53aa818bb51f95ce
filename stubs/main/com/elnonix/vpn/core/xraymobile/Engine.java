// Stand-in for the gomobile-bound Engine of the Go proxy engine (xraymobile), which cannot be had here.
// Only the members NativeTunnelRuntime calls. start(config, rulesDir) reads the JSON config and binds the
// SOCKS inbound it names on 127.0.0.1 (binding only; nothing is proxied and the protector is never asked),
// so an unreadable config, a config without a SOCKS inbound or a port already taken fails by throwing, as
// the real engine's start would. stop() releases the port.
package com.elnonix.vpn.core.xraymobile;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Engine {
    private final Protector protector;
    private ServerSocket inbound;
    private String sessionId = "";
    private String diagnostics = "";

    public Engine(Protector protector) {
        this.protector = protector;
    }

    public synchronized void start(String config, String rulesDir) throws Exception {
        if (inbound != null) {
            throw new IllegalStateException("engine already running");
        }
        JSONArray inbounds = new JSONObject(config).getJSONArray("inbounds");
        JSONObject socks = null;
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject candidate = inbounds.getJSONObject(i);
            if ("socks".equals(candidate.optString("protocol"))) {
                socks = candidate;
                break;
            }
        }
        if (socks == null) {
            throw new IllegalArgumentException("config has no socks inbound");
        }
        int port = socks.getInt("port");
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("socks inbound port out of range: " + port);
        }
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (Exception error) {
            socket.close();
            throw error;
        }
        inbound = socket;
        sessionId = UUID.randomUUID().toString();
        diagnostics = "";
    }

    public synchronized void stop() throws Exception {
        ServerSocket socket = inbound;
        if (socket == null) {
            return;
        }
        inbound = null;
        try {
            socket.close();
            diagnostics = "stopped";
        } catch (Exception error) {
            diagnostics = "inbound close failed: " + error;
            throw error;
        }
    }

    public synchronized boolean isRunning() {
        return inbound != null;
    }

    public synchronized String sessionID() {
        return sessionId;
    }

    public synchronized String stopDiagnostics() {
        return diagnostics;
    }
}
