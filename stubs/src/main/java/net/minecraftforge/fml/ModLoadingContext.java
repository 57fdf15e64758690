// Stand-in for Forge 1.20.1's ModLoadingContext: keeps the extension points a mod registers.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /**
     * One shared map for all mods; Forge stores points per container.
     */
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<?> extension) {
        extensions.put(point, extension);
    }

    public Object getExtension(Class<?> point) {
        Supplier<?> extension = extensions.get(point);
        return extension == null ? null : extension.get();
    }
}
