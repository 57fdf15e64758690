// Stand-in for Forge's MinecraftForge.EVENT_BUS (1.7.10, 1.12.2 and 1.20.1): a plain event bus that
// calls every method annotated @SubscribeEvent whose one parameter accepts the posted event.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class MinecraftForge {
    public static final Bus EVENT_BUS = new Bus();

    private MinecraftForge() {
    }

    public static final class Bus {
        private final List<Object[]> listeners = new ArrayList<>();

        public synchronized void register(Object target) {
            for (Method method : target.getClass().getMethods()) {
                for (java.lang.annotation.Annotation annotation : method.getAnnotations()) {
                    if (annotation.annotationType().getSimpleName().equals("SubscribeEvent") && method.getParameterCount() == 1) {
                        listeners.add(new Object[]{target, method});
                    }
                }
            }
        }

        public synchronized boolean post(Object event) {
            for (Object[] listener : listeners) {
                Method method = (Method) listener[1];
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener[0], event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
            // Always false here; Forge's bus returns whether the event was cancelled, so callers
            // must check isCanceled themselves.
            return false;
        }
    }
}
