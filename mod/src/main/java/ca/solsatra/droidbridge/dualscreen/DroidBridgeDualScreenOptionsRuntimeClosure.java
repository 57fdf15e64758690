package ca.solsatra.droidbridge.dualscreen;

class DroidBridgeDualScreenOptionsRuntimeClosure implements Runnable {
        final Object screen;

        DroidBridgeDualScreenOptionsRuntimeClosure(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            DroidBridgeDualScreenOptionsRuntime.closeToParent(screen);
        }
    }
