// Stands in for the Paper API, which is not served here.
package org.bukkit;

public enum Material {
    BARRIER
}
