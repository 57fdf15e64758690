/*
 * Registers two reflective hooks at client start-up that push render-callback arguments into
 * NaturalHotbarCapture.feed, but only while the external HUD is hidden and the live icon mailbox
 * has pending requests. One hook is a HUD element appended last to the Fabric HUD registry; the
 * other, after each screen init, attaches a before-extract listener to that screen's own event.
 * Fabric types are looked up by name and listeners are dynamic proxies, so an absent API only logs
 * a line and leaves the other hook working. Before each feed the capture's private lastFeedNanos
 * is zeroed so its duplicate-feed throttle does not drop the call.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;

public final class DroidBridge263LateHotbarFeeder implements ClientModInitializer {
    /**
     * One-shot log flags: each message prints at most once per run, and volatile makes a set flag
     * visible across threads.
     */
    private static volatile boolean loggedHudFeed;
    private static volatile boolean loggedScreenFeed;
    private static volatile boolean loggedThrottleResetFailure;
    private static volatile boolean loggedScreenHookFailure;
    /**
     * Filled lazily by the first throttle reset; concurrent first calls may each look it up, but
     * they store the same field.
     */
    private static volatile Field lastFeedNanosField;
    /**
     * Holds the per-screen events that already have a listener; weak keys let events of discarded
     * screens be collected.
     */
    private static final Set<Object> REGISTERED_SCREENS = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    @Override
    public void onInitializeClient() {
        // The two registrations are independent; each catches its own failures, so one failing
        // does not stop the other.
        registerHudTailFeeder();
        registerScreenEarlyFeeder();
    }

    private static void registerHudTailFeeder() {
        try {
            Class<?> registryClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry");
            Class<?> elementClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement");

            Method addLast = null;
            // Takes the first public two-parameter addLast found; parameter types are not checked,
            // only the count.
            for (Method method : registryClass.getMethods()) {
                if ("addLast".equals(method.getName()) && method.getParameterCount() == 2) {
                    addLast = method;
                    break;
                }
            }
            if (addLast == null) {
                throw new NoSuchMethodException("HudElementRegistry.addLast(Identifier,HudElement)");
            }
            addLast.setAccessible(true);

            // The identifier class comes from addLast's first parameter type, so it is never named
            // in this code.
            Object identifier = createIdentifier(addLast.getParameterTypes()[0]);
            Object element = Proxy.newProxyInstance(
                    elementClass.getClassLoader(),
                    new Class<?>[]{elementClass},
                    (proxy, method, args) -> {
                        // Object methods are answered locally with identity semantics so the proxy
                        // behaves sanely in hash-based collections; other Object methods return
                        // null.
                        if (method.getDeclaringClass() == Object.class) {
                            String name = method.getName();
                            if ("toString".equals(name)) return "DroidBridge263LateHotbarFeeder";
                            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                            if ("equals".equals(name)) return args != null && args.length == 1 && proxy == args[0];
                            return null;
                        }
                        // Any non-Object call on the element is treated as its render call, and
                        // its arguments go unchanged to the capture.
                        if (shouldFeed()) {
                            feedAtTail(args);
                            if (!loggedHudFeed) {
                                loggedHudFeed = true;
                                System.out.println("[DroidBridgeDualScreen] 26.3 late HUD hotbar feeder reached end of HudElementRegistry pass");
                            }
                        }
                        return null;
                    }
            );

            // Null receiver because addLast is invoked as a static method.
            addLast.invoke(null, identifier, element);
            System.out.println("[DroidBridgeDualScreen] 26.3 late natural hotbar feeder registered via HudElementRegistry.addLast");
        } catch (Throwable throwable) {
            // Reports the deepest cause, so the real error shows instead of the reflective
            // wrapper.
            Throwable root = root(throwable);
            System.out.println("[DroidBridgeDualScreen] 26.3 late HUD hotbar feeder unavailable: " + root);
        }
    }

    private static void registerScreenEarlyFeeder() {
        try {
            Class<?> screenEventsClass = Class.forName("net.fabricmc.fabric.api.client.screen.v1.ScreenEvents");
            Class<?> afterInitClass = Class.forName("net.fabricmc.fabric.api.client.screen.v1.ScreenEvents$AfterInit");
            Field afterInitField = screenEventsClass.getField("AFTER_INIT");
            Object afterInitEvent = afterInitField.get(null);
            // Looked up on the event's runtime class, since the event type itself is not
            // referenced here.
            Method registerAfterInit = findRegisterMethod(afterInitEvent.getClass());
            if (registerAfterInit == null) {
                throw new NoSuchMethodException("Event.register(AfterInit)");
            }

            Object afterInitListener = Proxy.newProxyInstance(
                    afterInitClass.getClassLoader(),
                    new Class<?>[]{afterInitClass},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            String name = method.getName();
                            if ("toString".equals(name)) return "DroidBridge263ScreenAfterInit";
                            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                            if ("equals".equals(name)) return args != null && args.length == 1 && proxy == args[0];
                            return null;
                        }
                        // The second AfterInit argument is taken as the screen; calls with fewer
                        // arguments or a null screen are ignored.
                        if (args != null && args.length >= 2 && args[1] != null) {
                            registerBeforeExtractForScreen(screenEventsClass, args[1]);
                        }
                        return null;
                    }
            );
            // Needed when the event's implementation class is not public, otherwise invoke would
            // throw IllegalAccessException.
            registerAfterInit.setAccessible(true);
            registerAfterInit.invoke(afterInitEvent, afterInitListener);
            System.out.println("[DroidBridgeDualScreen] 26.3 active-screen capture hook registered via ScreenEvents.AFTER_INIT/beforeExtract");
        } catch (Throwable throwable) {
            if (!loggedScreenHookFailure) {
                loggedScreenHookFailure = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 active-screen capture hook unavailable: " + root(throwable));
            }
        }
    }

    /**
     * Hooks one screen's beforeExtract event, at most once per event object.
     */
    private static void registerBeforeExtractForScreen(Class<?> screenEventsClass, Object screen) {
        if (screen == null) return;
        Object event = null;
        try {
            Method beforeExtractMethod = null;
            for (Method method : screenEventsClass.getMethods()) {
                if ("beforeExtract".equals(method.getName()) && method.getParameterCount() == 1) {
                    beforeExtractMethod = method;
                    break;
                }
            }
            if (beforeExtractMethod == null) {
                throw new NoSuchMethodException("ScreenEvents.beforeExtract(Screen)");
            }
            beforeExtractMethod.setAccessible(true);
            // Static lookup that returns the given screen's own event; a null result leaves
            // nothing to hook.
            event = beforeExtractMethod.invoke(null, screen);
            if (event == null) return;
            // A re-initialised screen gets new per-screen events, so registration is per event.
            synchronized (REGISTERED_SCREENS) {
                // add returns false for an event already hooked, so a repeated AFTER_INIT adds no
                // second listener.
                if (!REGISTERED_SCREENS.add(event)) {
                    return;
                }
            }

            Class<?> beforeExtractClass = Class.forName("net.fabricmc.fabric.api.client.screen.v1.ScreenEvents$BeforeExtract");
            Method register = findRegisterMethod(event.getClass());
            if (register == null) {
                throw new NoSuchMethodException("Event.register(BeforeExtract)");
            }
            Object listener = Proxy.newProxyInstance(
                    beforeExtractClass.getClassLoader(),
                    new Class<?>[]{beforeExtractClass},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            String name = method.getName();
                            if ("toString".equals(name)) return "DroidBridge263ScreenBeforeExtract";
                            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                            if ("equals".equals(name)) return args != null && args.length == 1 && proxy == args[0];
                            return null;
                        }
                        // Same gate and feed as the HUD element, but runs before the active screen
                        // is extracted.
                        if (shouldFeed()) {
                            feedAtTail(args);
                            if (!loggedScreenFeed) {
                                loggedScreenFeed = true;
                                System.out.println("[DroidBridgeDualScreen] 26.3 hotbar feeder reached ScreenEvents.beforeExtract; capture items entered GuiRenderState before active-screen extraction");
                            }
                        }
                        return null;
                    }
            );
            register.setAccessible(true);
            register.invoke(event, listener);
        } catch (Throwable throwable) {
            // Un-marks the event so a later init can retry; if the failure came before the lookup,
            // event is null and removing it does nothing.
            synchronized (REGISTERED_SCREENS) {
                REGISTERED_SCREENS.remove(event);
            }
            if (!loggedScreenHookFailure) {
                loggedScreenHookFailure = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 per-screen beforeExtract hook unavailable: " + root(throwable));
            }
        }
    }

    /**
     * Both conditions must hold: external HUD hidden and at least one icon request waiting.
     */
    private static boolean shouldFeed() {
        return DroidBridgeDualScreenConfig.shouldHideExternalHud()
                && DroidBridgeLiveIconMailbox.hasPendingRequests();
    }

    private static void feedAtTail(Object[] args) {
        // Clear NaturalHotbarCapture's private feed timestamp so this feed is
        // not skipped as a duplicate of an earlier one in the same frame.
        resetDuplicateFeedThrottle();
        // A call with null arguments is fed an empty array instead.
        NaturalHotbarCapture.feed(args == null ? new Object[0] : args);
    }

    /**
     * Returns the first public one-parameter register method, or null if none exists.
     */
    private static Method findRegisterMethod(Class<?> eventClass) {
        for (Method method : eventClass.getMethods()) {
            if ("register".equals(method.getName()) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    private static void resetDuplicateFeedThrottle() {
        try {
            Field field = lastFeedNanosField;
            if (field == null) {
                field = NaturalHotbarCapture.class.getDeclaredField("lastFeedNanos");
                field.setAccessible(true);
                lastFeedNanosField = field;
            }
            // Static field, hence the null target; zero marks no earlier feed.
            field.setLong(null, 0L);
        } catch (Throwable throwable) {
            // A failed reset is logged once and the feed still goes ahead.
            if (!loggedThrottleResetFailure) {
                loggedThrottleResetFailure = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 late feeder could not reset duplicate-feed throttle: " + throwable);
            }
        }
    }

    /**
     * Tries fromNamespaceAndPath, then parse, then of; only a missing method moves on, so a
     * NoSuchMethodException from the last lookup, or any error from a found factory, reaches the
     * caller, which logs it and skips registration.
     */
    private static Object createIdentifier(Class<?> identifierClass) throws Exception {
        try {
            Method method = identifierClass.getMethod("fromNamespaceAndPath", String.class, String.class);
            return method.invoke(null, "droidbridge_dualscreen", "capture_feeder_263");
        } catch (NoSuchMethodException ignored) {
            try {
                Method method = identifierClass.getMethod("parse", String.class);
                return method.invoke(null, "droidbridge_dualscreen:capture_feeder_263");
            } catch (NoSuchMethodException ignored2) {
                Method method = identifierClass.getMethod("of", String.class, String.class);
                return method.invoke(null, "droidbridge_dualscreen", "capture_feeder_263");
            }
        }
    }

    /**
     * Walks getCause to the end: a wrapper around X around Y returns Y; a null input returns null.
     */
    private static Throwable root(Throwable throwable) {
        Throwable current = throwable;
        while (current != null && current.getCause() != null) {
            current = current.getCause();
        }
        return current == null ? throwable : current;
    }
}
