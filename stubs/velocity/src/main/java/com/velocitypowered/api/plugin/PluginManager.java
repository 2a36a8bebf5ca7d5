// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
