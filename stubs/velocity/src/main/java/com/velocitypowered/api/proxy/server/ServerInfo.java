// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {

    private final String name;

    /**
     * Takes no address and lacks Velocity's null check on the name.
     */
    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
