// Stands in for the Paper API, which is not served here.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;

public record AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection getConnection) {
}
