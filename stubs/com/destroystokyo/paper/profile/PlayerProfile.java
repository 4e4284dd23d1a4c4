// Stands in for the Paper API, which is not served here.
package com.destroystokyo.paper.profile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record PlayerProfile(UUID getId, String getName) {
    public static PlayerProfile offline(String name) {
        return new PlayerProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
