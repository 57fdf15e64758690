/*
 * Publishes a captured PNG by calling VanillaBlitCapture's private publishPng, which is found once
 * and cached in publish. It then passes the same key and bytes to the live-icon mailbox, which is
 * reached only if publishPng does not throw.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;

public final class LegacyStrictPublisher {
    private static volatile Method publish;

    private LegacyStrictPublisher() { }

    public static void publish(String key, byte[] png) throws Exception {
        Method method = publish;
        if (method == null) {
            method = VanillaBlitCapture.class.getDeclaredMethod("publishPng", String.class, byte[].class);
            method.setAccessible(true);
            publish = method;
        }
        method.invoke(null, key, png);
        DroidBridgeLiveIconMailbox.onCaptured(key, png);
    }
}
