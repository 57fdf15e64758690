/*
 * Reaches the integrated server from the client through reflection, trying several method names on
 * each class and its superclasses, and uses it to find the server-side world that matches a client
 * world and to load chunks in it. server() gets the client singleton and asks it for its server,
 * and serverWorld() maps a client world to a server level and caches the pair.
 * ensurePageChunksLoaded() asks that level for every chunk under a block rectangle and skips a
 * rectangle identical to the last one until resetPage() clears the record. execute() hands a task
 * to the level's own executor, and each status line is printed at most once.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Executor;

final class DroidBridgeDualScreenFullMapServerBridge {
    /**
     * The cached client short-circuits minecraftClient(); once it is set, the reflective lookup of
     * the singleton is not repeated.
     */
    private static volatile Object cachedClient;
    private static volatile Object cachedServer;
    private static volatile Object cachedClientWorld;
    private static volatile Object cachedServerWorld;
    /**
     * The chunk accessor and the class it was found on are cleared together whenever serverWorld()
     * resolves a level, so a new world triggers a fresh lookup.
     */
    private static volatile Method cachedGetChunk;
    private static volatile Class<?> cachedGetChunkOwner;
    /**
     * One-shot flags so each status message is printed a single time per run rather than every
     * frame or page.
     */
    private static volatile boolean loggedReady;
    private static volatile boolean loggedUnavailable;
    private static volatile boolean loggedChunkLoad;
    /**
     * Record of the last prefetched world and block rectangle; Integer.MIN_VALUE together with a
     * null world means nothing has been prefetched yet.
     */
    private static volatile Object prefetchedWorld;
    private static volatile int prefetchedMinX = Integer.MIN_VALUE;
    private static volatile int prefetchedMaxX = Integer.MIN_VALUE;
    private static volatile int prefetchedMinZ = Integer.MIN_VALUE;
    private static volatile int prefetchedMaxZ = Integer.MIN_VALUE;

    private DroidBridgeDualScreenFullMapServerBridge() {
    }

    /**
     * Clears the prefetch record so the next ensurePageChunksLoaded() call requests chunks again
     * even for the same rectangle.
     */
    static void resetPage() {
        prefetchedWorld = null;
        prefetchedMinX = Integer.MIN_VALUE;
        prefetchedMaxX = Integer.MIN_VALUE;
        prefetchedMinZ = Integer.MIN_VALUE;
        prefetchedMaxZ = Integer.MIN_VALUE;
    }

    /**
     * Returns null both when no client instance can be found and when the client reports no
     * server; only the second case prints the unavailable message.
     */
    static Object server() {
        Object client = minecraftClient();
        if (client == null) {
            return null;
        }
        // getServer is invoked on every call; only the client lookup is served from the cache.
        Object server = invokeNoArg(client, "getServer", "method_1576", "getSingleplayerServer");
        if (server == null) {
            if (!loggedUnavailable) {
                loggedUnavailable = true;
                System.out.println("[DroidBridgeDualScreen] Full map 26.1-26.2 integrated server unavailable; client-only mode");
            }
            return null;
        }
        cachedClient = client;
        cachedServer = server;
        return server;
    }

    /**
     * Resolves the level in up to three passes: a named lookup method taking the dimension, then
     * any one-argument method whose parameter accepts the dimension and whose return type name
     * looks like a server level, then a scan of all server levels comparing dimensions by their
     * string form.
     */
    static Object serverWorld(Object clientWorld) {
        Object server = server();
        if (server == null || clientWorld == null) {
            return null;
        }
        // Identity comparison: the cached level is reused only while the same client world object
        // is passed in.
        if (clientWorld == cachedClientWorld && cachedServerWorld != null) {
            return cachedServerWorld;
        }

        Object dimension = invokeNoArg(clientWorld, "dimension", "method_27983", "getDimension");
        Object level = null;
        if (dimension != null) {
            level = invokeOneArg(server, dimension, "getLevel", "getWorld", "method_30002");
            if (level == null) {
                level = findLevelByCompatibleMethod(server, dimension);
            }
        }
        // Also reached when no dimension could be read; findLevelInIterable then returns the first
        // level it finds.
        if (level == null) {
            level = findLevelInIterable(server, dimension);
        }
        if (level != null) {
            cachedClientWorld = clientWorld;
            cachedServerWorld = level;
            // A newly resolved level may be a different class, so the chunk accessor found for the
            // previous one is dropped.
            cachedGetChunk = null;
            cachedGetChunkOwner = null;
            if (!loggedReady) {
                loggedReady = true;
                System.out.println("[DroidBridgeDualScreen] Full map 26.1-26.2 integrated-server world resolved");
            }
        }
        return level;
    }

    /**
     * Returns true once the task has been handed over, not once it has run; false means neither
     * the Executor interface nor a declared execute(Runnable) method could be used.
     */
    static boolean execute(Object serverWorld, Runnable task) {
        if (serverWorld == null || task == null) {
            return false;
        }
        try {
            if (serverWorld instanceof Executor) {
                ((Executor) serverWorld).execute(task);
                return true;
            }
        } catch (Throwable ignored) {}

        // Fallback walks from the runtime class up through its superclasses, invoking the first
        // declared execute(Runnable) that can be called, even a non-public one.
        Class<?> type = serverWorld.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod("execute", Runnable.class);
                method.setAccessible(true);
                method.invoke(serverWorld, task);
                return true;
            } catch (Throwable ignored) {}
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Coordinates are block positions, inclusive on both ends.
     */
    static void ensurePageChunksLoaded(Object serverWorld, int minX, int maxX, int minZ, int maxZ) {
        if (serverWorld == null) {
            return;
        }
        // Repeated calls for the same page and world return here, so chunks are requested only
        // when the view moves or resetPage() was called.
        if (serverWorld == prefetchedWorld &&
                minX == prefetchedMinX &&
                maxX == prefetchedMaxX &&
                minZ == prefetchedMinZ &&
                maxZ == prefetchedMaxZ) {
            return;
        }
        Method getChunk = resolveGetChunk(serverWorld);
        if (getChunk == null) {
            return;
        }
        // Arithmetic shift by 4 divides by 16 rounding toward negative infinity, e.g. minX -20
        // gives chunk -2 and maxX 35 gives chunk 2, so five chunk columns are requested.
        int minCx = minX >> 4;
        int maxCx = maxX >> 4;
        int minCz = minZ >> 4;
        int maxCz = maxZ >> 4;
        int loaded = 0;
        for (int cz = minCz; cz <= maxCz; cz++) {
            for (int cx = minCx; cx <= maxCx; cx++) {
                try {
                    // Each failed request is skipped on its own so one chunk's error does not stop
                    // the rest of the page; loaded counts only non-null results.
                    Object chunk = getChunk.invoke(serverWorld, cx, cz);
                    if (chunk != null) loaded++;
                } catch (Throwable ignored) {}
            }
        }
        // The record is written only after the loop, so a call that returns early on a missing
        // accessor leaves it unchanged and the next call tries again.
        prefetchedWorld = serverWorld;
        prefetchedMinX = minX;
        prefetchedMaxX = maxX;
        prefetchedMinZ = minZ;
        prefetchedMaxZ = maxZ;
        if (!loggedChunkLoad) {
            loggedChunkLoad = true;
            System.out.println("[DroidBridgeDualScreen] Full map 26.1-26.2 page chunk prefetch active; chunks=" + loaded);
        }
    }

    /**
     * Looks for a method with one of the listed names taking two int parameters and returning an
     * object, searching the runtime class first and then each superclass; within a class the first
     * listed name is preferred over the second.
     */
    private static Method resolveGetChunk(Object serverWorld) {
        if (serverWorld == null) {
            return null;
        }
        Method cached = cachedGetChunk;
        // The cached accessor is reused for any world that is an instance of the class it was
        // found for.
        if (cached != null && cachedGetChunkOwner != null && cachedGetChunkOwner.isInstance(serverWorld)) {
            return cached;
        }
        Class<?> type = serverWorld.getClass();
        while (type != null) {
            try {
                Method[] methods = type.getDeclaredMethods();
                for (String preferred : new String[]{"getChunk", "method_8497"}) {
                    for (Method method : methods) {
                        if (!method.getName().equals(preferred)) continue;
                        Class<?>[] args = method.getParameterTypes();
                        if (args.length != 2 || args[0] != Integer.TYPE || args[1] != Integer.TYPE) continue;
                        if (method.getReturnType() == Void.TYPE || method.getReturnType().isPrimitive()) continue;
                        try {
                            method.setAccessible(true);
                            cachedGetChunk = method;
                            // The owner is the runtime class of the world, not the class that
                            // declares the method, so subclasses of that declaring class are not
                            // matched by the cache check.
                            cachedGetChunkOwner = serverWorld.getClass();
                            return method;
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Tries each class name in turn and, within it, each static no-argument accessor, returning
     * the first non-null instance and caching it.
     */
    private static Object minecraftClient() {
        Object cached = cachedClient;
        if (cached != null) return cached;
        for (String className : new String[]{"net.minecraft.client.Minecraft", "net.minecraft.class_310"}) {
            try {
                Class<?> minecraftClass = Class.forName(className);
                for (String name : new String[]{"getInstance", "method_1551"}) {
                    try {
                        Method method = minecraftClass.getDeclaredMethod(name);
                        if (Modifier.isStatic(method.getModifiers())) {
                            method.setAccessible(true);
                            Object instance = method.invoke(null);
                            if (instance != null) {
                                cachedClient = instance;
                                return instance;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Invokes the first declared no-argument method, searching the runtime class and then its
     * superclasses, that matches a listed name and can be called; a method that returns null still
     * ends the search with null.
     */
    private static Object invokeNoArg(Object instance, String... names) {
        if (instance == null) return null;
        Class<?> type = instance.getClass();
        while (type != null) {
            for (String name : names) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(instance);
                } catch (Throwable ignored) {}
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Unlike invokeNoArg, a method that returns null or throws does not end the search; the next
     * candidate with a matching name and a single compatible parameter is tried.
     */
    private static Object invokeOneArg(Object instance, Object arg, String... names) {
        if (instance == null || arg == null) return null;
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                Method[] methods = type.getDeclaredMethods();
                for (String name : names) {
                    for (Method method : methods) {
                        if (!method.getName().equals(name) || method.getParameterTypes().length != 1) continue;
                        Class<?> paramType = method.getParameterTypes()[0];
                        // The parameter type must accept the argument, so overloads with the same
                        // name but an unrelated parameter are skipped.
                        if (!paramType.isInstance(arg) && !paramType.isAssignableFrom(arg.getClass())) continue;
                        try {
                            method.setAccessible(true);
                            Object result = method.invoke(instance, arg);
                            if (result != null) return result;
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {
                // If a class's methods cannot be listed, the whole search gives up rather than
                // moving to the superclass.
                return null;
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Chooses methods purely by shape: one parameter that accepts the dimension, a non-void return
     * type whose lowercased class name matches one of the listed patterns, and a non-null result.
     */
    private static Object findLevelByCompatibleMethod(Object server, Object dimension) {
        Class<?> type = server.getClass();
        while (type != null) {
            try {
                Method[] methods = type.getDeclaredMethods();
                for (Method method : methods) {
                    Class<?>[] args = method.getParameterTypes();
                    if (args.length != 1 || method.getReturnType() == Void.TYPE) continue;
                    Class<?> paramType = args[0];
                    if (!paramType.isInstance(dimension) && !paramType.isAssignableFrom(dimension.getClass())) continue;
                    String returnName = method.getReturnType().getName().toLowerCase();
                    if (!returnName.contains("serverlevel") && !returnName.contains("serverworld") && !returnName.endsWith("class_3218")) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                        Object result = method.invoke(server, dimension);
                        if (result != null) return result;
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {
                return null;
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static Object findLevelInIterable(Object server, Object dimension) {
        // Dimensions are compared through String.valueOf, so two distinct objects with the same
        // string form count as a match.
        String wanted = dimension == null ? "" : String.valueOf(dimension);
        Object iterable = invokeNoArg(server, "getAllLevels", "getWorlds", "method_3738");
        if (!(iterable instanceof Iterable)) {
            return null;
        }
        try {
            for (Object level : (Iterable<?>) iterable) {
                if (level == null) continue;
                Object dim = invokeNoArg(level, "dimension", "method_27983", "getDimension");
                // With a null dimension the first non-null level in the iteration is returned.
                if (dimension == null || String.valueOf(dim).equals(wanted)) {
                    return level;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
