// Stand-in for the 1.7.10/1.12.2 ResourceLocation ("namespace:path").
package net.minecraft.util;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    /**
     * Keeps case as given, while the game lowercases both parts.
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) {
        this(location.contains(":") ? location.substring(0, location.indexOf(':')) : "minecraft",
                location.substring(location.indexOf(':') + 1));
    }

    public String getResourceDomain() { return namespace; }
    public String getResourcePath() { return path; }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
