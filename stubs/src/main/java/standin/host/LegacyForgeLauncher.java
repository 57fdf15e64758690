// Stand-in for the Forge 1.12.2 and 1.7.10 loaders: finds the @Mod class whose modid mcmod.info names,
// constructs it and calls its @Mod.EventHandler init, then each tick posts the client tick event
// (START, END) and each frame RenderGameOverlayEvent.Pre for every vanilla element and Post for ALL,
// and opens the config screen through the mod's GUI factory when the world file has "press" lines.
package standin.host;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.shader.Framebuffer;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent.ElementType;
import net.minecraftforge.common.MinecraftForge;

final class LegacyForgeLauncher {
    private LegacyForgeLauncher() {
    }

    static void launch(String[] args, boolean forge1710) throws Exception {
        Host host = new Host(args);
        java.util.regex.Matcher info = java.util.regex.Pattern.compile("\"modid\"\\s*:\\s*\"([^\"]+)\"").matcher(host.modResource("mcmod.info"));
        if (!info.find()) {
            throw new IllegalStateException("no modid in mcmod.info");
        }
        String modId = info.group(1);
        Class<?> modClass = forge1710
                ? host.findModClass(cpw.mods.fml.common.Mod.class, mod -> mod.modid().equals(modId))
                : host.findModClass(net.minecraftforge.fml.common.Mod.class, mod -> mod.modid().equals(modId));
        Gl.open(host.world);
        if (host.world.player) {
            EntityPlayerSP player = new EntityPlayerSP(host.world);
            host.minecraft.player = host.minecraft.thePlayer = player;
            host.minecraft.world = host.minecraft.theWorld = new WorldClient(host.world);
        }
        if (host.world.gameDir != null) {
            host.minecraft.field_71412_D = new java.io.File(host.world.gameDir);
        }
        // Display size is fixed at twice the GUI size, a GUI scale of 2, where the game takes the
        // window size and derives the scale.
        host.minecraft.displayWidth = host.world.guiWidth * 2;
        host.minecraft.displayHeight = host.world.guiHeight * 2;
        if (Gl.ready()) {
            host.minecraft.framebufferMc = new Framebuffer(host.minecraft.displayWidth, host.minecraft.displayHeight, true);
        }
        Object mod = modClass.getDeclaredConstructor().newInstance();
        Class<? extends Annotation> handler = forge1710 ? cpw.mods.fml.common.Mod.EventHandler.class
                : net.minecraftforge.fml.common.Mod.EventHandler.class;
        for (Method method : modClass.getMethods()) {
            if (method.isAnnotationPresent(handler)) {
                // Every @EventHandler method gets an init event here, whatever its parameter,
                // while FML gives each handler only the lifecycle event its parameter names.
                method.invoke(mod, forge1710 ? new cpw.mods.fml.common.event.FMLInitializationEvent()
                        : new net.minecraftforge.fml.common.event.FMLInitializationEvent());
            }
        }
        String factoryName = forge1710 ? modClass.getAnnotation(cpw.mods.fml.common.Mod.class).guiFactory()
                : modClass.getAnnotation(net.minecraftforge.fml.common.Mod.class).guiFactory();
        host.run(tick -> {
            if (host.minecraft.thePlayer != null) {
                host.minecraft.thePlayer.moved();
            }
            if (tick == Host.PRESS_TICK && !host.world.presses.isEmpty()) {
                pressConfigButtons(host, factoryName, forge1710);
            }
            for (String phase : new String[]{"START", "END"}) {
                if (forge1710) {
                    cpw.mods.fml.common.FMLCommonHandler.instance().bus().post(new cpw.mods.fml.common.gameevent.TickEvent.ClientTickEvent(
                            cpw.mods.fml.common.gameevent.TickEvent.Phase.valueOf(phase)));
                } else {
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent(
                            net.minecraftforge.fml.common.gameevent.TickEvent.Phase.valueOf(phase)));
                }
            }
            List<String> cancelled = new ArrayList<>();
            for (ElementType type : ElementType.values()) {
                // Forge's in-game GUI first posts Pre for ALL, skipping the whole overlay if
                // cancelled, and posts Post after each element; neither happens here.
                if (type != ElementType.ALL) {
                    RenderGameOverlayEvent.Pre event = new RenderGameOverlayEvent.Pre(type);
                    MinecraftForge.EVENT_BUS.post(event);
                    if (event.isCanceled()) {
                        cancelled.add(type.name());
                    }
                }
            }
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(ElementType.ALL));
            host.logCancelled(cancelled);
        });
        System.exit(0);
    }

    private static void pressConfigButtons(Host host, String factoryName, boolean forge1710) {
        try {
            Object factory = Class.forName(factoryName, true, host.modLoader).getDeclaredConstructor().newInstance();
            // The parent is a plain GuiScreen, where Forge opens the config GUI over its mod list
            // screen.
            host.minecraft.func_147108_a(new GuiScreen());
            GuiScreen parent = host.minecraft.field_71462_r;
            GuiScreen screen = forge1710
                    ? ((cpw.mods.fml.client.IModGuiFactory) factory).mainConfigGuiClass().getConstructor(GuiScreen.class).newInstance(parent)
                    : ((net.minecraftforge.fml.client.IModGuiFactory) factory).createConfigGui(parent);
            host.minecraft.func_147108_a(screen);
            Host.log("GUI factory opened " + screen.getClass().getName());
            for (String label : host.world.presses) {
                GuiButton found = null;
                for (GuiButton button : screen.buttons()) {
                    if (button.field_146126_j.equals(label) || button.field_146126_j.startsWith(label + ":")) {
                        found = button;
                    }
                }
                if (found == null) {
                    Host.log("no button " + label);
                    continue;
                }
                screen.pressButton(found);
                Host.log("pressed " + label + " -> " + found.field_146126_j + "; screen now "
                        + (host.minecraft.field_71462_r == parent ? "parent" : host.minecraft.field_71462_r.getClass().getSimpleName()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
