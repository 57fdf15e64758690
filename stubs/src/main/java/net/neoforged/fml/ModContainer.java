// Stand-in for NeoForge's mod container: the mod id and its extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Concrete here; NeoForge's ModContainer is abstract.
 */
public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public Object getExtension(Class<?> point) {
        Supplier<?> extension = extensions.get(point);
        return extension == null ? null : extension.get();
    }
}
