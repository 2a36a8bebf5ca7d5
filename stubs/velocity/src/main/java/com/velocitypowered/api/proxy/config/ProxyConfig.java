// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {

    boolean isOnlineMode();
}
