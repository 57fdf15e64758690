package ca.solsatra.droidbridge.dualscreen;

class DroidBridge116OptionsRuntimeClosure implements Runnable {
        final Object screen;

        DroidBridge116OptionsRuntimeClosure(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            DroidBridge116OptionsRuntime.closeToParent(screen);
        }
    }
