package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class DroidBridgeDualScreenOptionsRuntimeClosure3 implements InvocationHandler {
        final Runnable action;

        DroidBridgeDualScreenOptionsRuntimeClosure3(Runnable action) {
            this.action = action;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                if ("toString".equals(name)) return "DroidBridgeButtonAction";
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
            }
            action.run();
            return RuntimeReflection.defaultValue(method.getReturnType());
        }
    }
