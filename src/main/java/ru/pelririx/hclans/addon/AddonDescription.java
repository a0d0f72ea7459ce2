/*
 * Immutable metadata for one addon: name, main class, version, data directory and jar, where the
 * four-argument constructor leaves jarFile null.
 */
package ru.pelririx.hclans.addon;

import java.io.File;

public record AddonDescription(
        String name,
        String mainClass,
        String version,
        File directory,
        File jarFile
) {

    public AddonDescription(String name, String mainClass, String version, File directory) {
        this(name, mainClass, version, directory, null);
    }
}
