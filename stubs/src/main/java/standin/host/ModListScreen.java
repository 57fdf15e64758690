// Stand-in for ModMenu's mod list: the screen the config screen opens over.
package standin.host;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModListScreen extends Screen {
    public ModListScreen() {
        super(Component.literal("Mods"));
    }
}
