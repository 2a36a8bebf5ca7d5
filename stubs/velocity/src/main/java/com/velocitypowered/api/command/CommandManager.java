// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
