// Stand-in for the Fabric loader: where mods keep their configuration.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The config folder under the server's working folder. */
    public Path getConfigDir() { return Paths.get("config").toAbsolutePath(); }
}
