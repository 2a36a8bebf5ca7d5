// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
