// Stands in for the Paper API, which is not served here.
package org.bukkit.inventory;

import org.bukkit.Material;

public record ItemStack(Material type) {
}
