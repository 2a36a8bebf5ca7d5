// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
