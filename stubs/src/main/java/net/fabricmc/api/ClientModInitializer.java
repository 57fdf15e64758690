// Stand-in for Fabric Loader's client entrypoint interface (compile and run surface only).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
