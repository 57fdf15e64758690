package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class DroidBridge116OptionsRuntimeClosure3 implements InvocationHandler {
        final Runnable action;

        DroidBridge116OptionsRuntimeClosure3(Runnable action) {
            this.action = action;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Class<?> owner = method.getDeclaringClass();
            if (owner == Object.class) {
                if ("toString".equals(method.getName())) return "DroidBridge116ButtonPress";
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                if ("equals".equals(method.getName())) return proxy == (args == null ? null : args[0]);
            }

            action.run();
            return RuntimeReflection.defaultValue(method.getReturnType());
        }
    }
