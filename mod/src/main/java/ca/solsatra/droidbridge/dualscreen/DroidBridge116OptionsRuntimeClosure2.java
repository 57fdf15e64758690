package ca.solsatra.droidbridge.dualscreen;

class DroidBridge116OptionsRuntimeClosure2 implements Runnable {
        final int type;
        final Object[] holder;

        DroidBridge116OptionsRuntimeClosure2(int type, Object[] holder) {
            this.type = type;
            this.holder = holder;
        }

        @Override
        public void run() {
            boolean value = !DroidBridge116OptionsRuntime.getValue(type);
            DroidBridge116OptionsRuntime.setValue(type, value);
            try {
                RuntimeReflection.setButtonMessage(holder[0], DroidBridge116OptionsRuntime.label(type, value));
            } catch (Throwable ignored) {
            }
        }
    }
