// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.command;

public interface CommandMeta {

    interface Builder {

        CommandMeta build();
    }
}
