package ca.solsatra.droidbridge.dualscreen;

class DroidBridgeDualScreenOptionsRuntimeClosure2 implements Runnable {
        final int which;
        final Object[] holder;
        final String label;

        DroidBridgeDualScreenOptionsRuntimeClosure2(int which, Object[] holder, String label) {
            this.which = which;
            this.holder = holder;
            this.label = label;
        }

        @Override
        public void run() {
            boolean next = !DroidBridgeDualScreenOptionsRuntime.getValue(which);
            DroidBridgeDualScreenOptionsRuntime.setValue(which, next);
            RuntimeReflection.setButtonMessage(holder[0], DroidBridgeDualScreenOptionsRuntime.label(which, next));
            System.out.println("[DroidBridgeDualScreen] option changed: " + label + "=" + next);
        }
    }
