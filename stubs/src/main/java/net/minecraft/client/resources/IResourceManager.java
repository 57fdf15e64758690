// Stand-in for the 1.7.10/1.12.2 resource manager: resources from the host's class path (assets/<ns>/<path>).
package net.minecraft.client.resources;

import java.io.InputStream;

import net.minecraft.util.ResourceLocation;

public class IResourceManager {
    public IResource getResource(ResourceLocation location) {
        String path = "assets/" + location.getResourceDomain() + "/" + location.getResourcePath();
        InputStream in = IResourceManager.class.getClassLoader().getResourceAsStream(path);
        // A missing resource gives null here, where the game's manager throws an IOException.
        return in == null ? null : new IResource(in);
    }

    public static class IResource {
        private final InputStream in;

        IResource(InputStream in) {
            this.in = in;
        }

        public InputStream getInputStream() {
            return in;
        }
    }
}
