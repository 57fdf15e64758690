/*
 * Reaches from a game client into the server running in the same process, using reflection that
 * tries several class and method names for each lookup, so a full-map page can have its chunks
 * loaded from the server-side world. server() finds the client singleton and its server,
 * serverWorld() maps a client world to the server world with the same dimension key, execute()
 * hands a task to the server, and ensurePageChunksLoaded() requests each chunk under a block
 * rectangle. Resolved objects and the chunk getter are kept in static volatile fields, and the
 * last prefetched rectangle is remembered so repeated calls for one page do nothing until
 * resetPage() clears it. Lookup failures are swallowed and come back as null or false, and each
 * status message prints at most once.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Executor;

final class DroidBridgeDualScreenFullMapServerBridge {
    private static volatile Object cachedClient;
    private static volatile Object cachedServer;
    private static volatile Object cachedClientWorld;
    private static volatile Object cachedServerWorld;
    private static volatile Method cachedGetChunk;
    private static volatile Class<?> cachedGetChunkOwner;
    private static volatile boolean loggedReady;
    private static volatile boolean loggedUnavailable;
    private static volatile boolean loggedChunkLoad;
    private static volatile Object prefetchedWorld;
    /**
     * The bounds start at Integer.MIN_VALUE, but a skip in ensurePageChunksLoaded also needs
     * prefetchedWorld to equal a non-null world, so while it is null no call is skipped.
     */
    private static volatile int prefetchedMinX = Integer.MIN_VALUE;
    private static volatile int prefetchedMaxX = Integer.MIN_VALUE;
    private static volatile int prefetchedMinZ = Integer.MIN_VALUE;
    private static volatile int prefetchedMaxZ = Integer.MIN_VALUE;

    private DroidBridgeDualScreenFullMapServerBridge() {
    }

    /**
     * Clears the remembered page, so the next ensurePageChunksLoaded call walks its chunks again
     * even for the same world and bounds.
     */
    static void resetPage() {
        prefetchedWorld = null;
        prefetchedMinX = Integer.MIN_VALUE;
        prefetchedMaxX = Integer.MIN_VALUE;
        prefetchedMinZ = Integer.MIN_VALUE;
        prefetchedMaxZ = Integer.MIN_VALUE;
    }

    static Object server() {
        Object client = minecraftClient();
        if (client == null) return null;
        // A client without a server yields null here and the caller falls back to client-only
        // behaviour; the notice prints once per process however often this fails.
        Object server = invokeNoArg(client, "getServer", "method_1576", "getSingleplayerServer");
        if (server == null) {
            if (!loggedUnavailable) {
                loggedUnavailable = true;
                System.out.println("[DroidBridgeDualScreen] Full map 1.21.x integrated server unavailable; client-only mode");
            }
            return null;
        }
        cachedClient = client;
        cachedServer = server;
        return server;
    }

    static Object serverWorld(Object clientWorld) {
        Object server = server();
        if (server == null || clientWorld == null) return null;
        // The cache is keyed on the identity of the client world object, so a new client world
        // instance is resolved again even for the same dimension.
        if (clientWorld == cachedClientWorld && cachedServerWorld != null) {
            return cachedServerWorld;
        }
        // Resolution falls through three steps: a named lookup by dimension key, any server method
        // that takes the key and returns a server-world type, then a scan of all levels comparing
        // keys as strings.
        Object key = invokeNoArg(clientWorld, "dimension", "method_27983", "getDimension");
        Object level = null;
        if (key != null) {
            level = invokeOneArg(server, key, "getLevel", "getWorld", "method_30002");
            if (level == null) {
                level = findLevelByCompatibleMethod(server, key);
            }
        }
        // With a null key this scan returns the first non-null level it finds.
        if (level == null) {
            level = findLevelInIterable(server, key);
        }
        if (level != null) {
            cachedClientWorld = clientWorld;
            cachedServerWorld = level;
            // Clearing the getter cache makes resolveGetChunk search again for the newly resolved
            // world.
            cachedGetChunk = null;
            cachedGetChunkOwner = null;
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[DroidBridgeDualScreen] Full map 1.21.x integrated-server world resolved");
            }
        }
        return level;
    }

    static boolean execute(Object server, Runnable action) {
        if (server == null || action == null) return false;
        try {
            // If the executor call throws, control falls to the reflective search below, which can
            // reach the same execute method again.
            if (server instanceof Executor) {
                ((Executor) server).execute(action);
                return true;
            }
        } catch (Throwable ignored) {
        }
        Class<?> type = server.getClass();
        // Walks from the runtime class up through superclasses and invokes the first declared
        // execute(Runnable) that runs without throwing.
        while (type != null) {
            try {
                Method m = type.getDeclaredMethod("execute", Runnable.class);
                m.setAccessible(true);
                m.invoke(server, action);
                return true;
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return false;
    }

    static void ensurePageChunksLoaded(Object world, int minX, int maxX, int minZ, int maxZ) {
        if (world == null) return;
        // Exact repeat of the last page on the same world object returns at once, so each frame of
        // an unchanged page costs no chunk calls.
        if (world == prefetchedWorld
                && minX == prefetchedMinX
                && maxX == prefetchedMaxX
                && minZ == prefetchedMinZ
                && maxZ == prefetchedMaxZ) {
            return;
        }
        Method getChunk = resolveGetChunk(world);
        if (getChunk == null) return;
        // Arithmetic shift turns block coordinates into chunk coordinates, rounding toward
        // negative infinity: blocks -1 to 31 give chunks -1 to 1, so three columns by three rows
        // means nine getChunk calls.
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        // Counts non-null chunks only for the first log message; it has no other effect.
        int visited = 0;
        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                try {
                    Object chunk = getChunk.invoke(world, cx, cz);
                    if (chunk != null) visited++;
                } catch (Throwable ignored) {
                }
            }
        }
        // The page is recorded even if some chunk calls threw, so those chunks are not tried again
        // until the bounds change or resetPage runs.
        prefetchedWorld = world;
        prefetchedMinX = minX;
        prefetchedMaxX = maxX;
        prefetchedMinZ = minZ;
        prefetchedMaxZ = maxZ;
        if (!loggedChunkLoad) {
            loggedChunkLoad = true;
            System.out.println("[DroidBridgeDualScreen] Full map 1.21.x page chunk prefetch active; chunks=" + visited);
        }
    }

    private static Method resolveGetChunk(Object world) {
        if (world == null) return null;
        Method cached = cachedGetChunk;
        // The cached method is reused only while the world is an instance of the runtime class it
        // was found for.
        if (cached != null && cachedGetChunkOwner != null && cachedGetChunkOwner.isInstance(world)) return cached;
        Class<?> type = world.getClass();
        while (type != null) {
            Method[] methods;
            try {
                methods = type.getDeclaredMethods();
            } catch (Throwable ignored) {
                type = type.getSuperclass();
                continue;
            }
            // At each class level the first name is tried before the second; a match needs two int
            // parameters and a non-primitive return, and subclasses are searched before
            // superclasses.
            for (String preferred : new String[]{"getChunk", "method_8497"}) {
                for (Method m : methods) {
                    if (!m.getName().equals(preferred)) continue;
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 2
                            && p[0] == Integer.TYPE
                            && p[1] == Integer.TYPE
                            && m.getReturnType() != Void.TYPE
                            && !m.getReturnType().isPrimitive()) {
                        try {
                            m.setAccessible(true);
                            cachedGetChunk = m;
                            cachedGetChunkOwner = world.getClass();
                            return m;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * The client is cached once found; a failed lookup is not cached, so every call retries both
     * class names and both static getter names.
     */
    private static Object minecraftClient() {
        Object c = cachedClient;
        if (c != null) return c;
        for (String className : new String[]{"net.minecraft.client.Minecraft", "net.minecraft.class_310"}) {
            try {
                Class<?> cls = Class.forName(className);
                for (String methodName : new String[]{"getInstance", "method_1551"}) {
                    try {
                        Method getter = cls.getDeclaredMethod(methodName);
                        if (!Modifier.isStatic(getter.getModifiers())) continue;
                        getter.setAccessible(true);
                        Object instance = getter.invoke(null);
                        if (instance != null) {
                            cachedClient = instance;
                            return instance;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Names are tried in order at each class level, and the first declared match is returned even
     * if it yields null; only a thrown exception moves on to the next name.
     */
    private static Object invokeNoArg(Object target, String... names) {
        if (target == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            for (String name : names) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Unlike invokeNoArg, a null result keeps searching, and a failure to list declared methods
     * ends the whole search with null.
     */
    private static Object invokeOneArg(Object target, Object arg, String... names) {
        if (target == null || arg == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            Method[] methods;
            try {
                methods = type.getDeclaredMethods();
            } catch (Throwable ignored) {
                return null;
            }
            for (String name : names) {
                for (Method method : methods) {
                    if (!method.getName().equals(name) || method.getParameterTypes().length != 1) continue;
                    Class<?> p = method.getParameterTypes()[0];
                    // Accepts only methods whose single parameter type can take the argument, so
                    // overloads with unrelated parameter types are skipped.
                    if (!p.isInstance(arg) && !p.isAssignableFrom(arg.getClass())) continue;
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(target, arg);
                        if (result != null) return result;
                    } catch (Throwable ignored) {
                    }
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Matches by shape rather than name: any one-argument, non-void method whose parameter accepts
     * the key and whose lowercased return type name fits one of the three patterns; the first
     * non-null result wins.
     */
    private static Object findLevelByCompatibleMethod(Object server, Object worldKey) {
        Class<?> type = server.getClass();
        while (type != null) {
            Method[] methods;
            try {
                methods = type.getDeclaredMethods();
            } catch (Throwable ignored) {
                return null;
            }
            for (Method method : methods) {
                if (method.getParameterTypes().length != 1 || method.getReturnType() == Void.TYPE) continue;
                Class<?> p = method.getParameterTypes()[0];
                if (!p.isInstance(worldKey) && !p.isAssignableFrom(worldKey.getClass())) continue;
                String low = method.getReturnType().getName().toLowerCase();
                if (!low.contains("serverlevel") && !low.contains("serverworld") && !low.endsWith("class_3218")) continue;
                try {
                    method.setAccessible(true);
                    Object result = method.invoke(server, worldKey);
                    if (result != null) return result;
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static Object findLevelInIterable(Object server, Object wantedKey) {
        // Keys are compared by their string forms, so a server-side key equal in text to the
        // client key matches even when it is a different object.
        String wanted = wantedKey == null ? "" : String.valueOf(wantedKey);
        Object values = invokeNoArg(server, "getAllLevels", "getWorlds", "method_3738");
        if (!(values instanceof Iterable<?>)) return null;
        try {
            for (Object level : (Iterable<?>) values) {
                if (level == null) continue;
                Object key = invokeNoArg(level, "dimension", "method_27983", "getDimension");
                if (wantedKey == null || String.valueOf(key).equals(wanted)) return level;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
