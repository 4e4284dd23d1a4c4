// Stands in for the Paper API, which is not served here.
package com.destroystokyo.paper.event.player;

import java.util.UUID;

public record PlayerConnectionCloseEvent(UUID getPlayerUniqueId) {
}
