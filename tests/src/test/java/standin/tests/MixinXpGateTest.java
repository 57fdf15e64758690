package standin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

import ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenConfig;
import ca.solsatra.droidbridge.dualscreen.mixin116.DroidBridgeLegacyXpMixinPlugin;

/** F8: the mixin configs in the jar, and the XP plugin's ASM gate on a HUD class. */
class MixinXpGateTest {
    @Test
    void mixinConfigsAreRegistered() throws Exception {
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(System.getProperty("mod.jar"))) {
            String fabric = new String(jar.getInputStream(jar.getEntry("fabric.mod.json")).readAllBytes());
            String legacy4j = new String(jar.getInputStream(jar.getEntry("droidbridge_dualscreen.legacy4j.mixins.json")).readAllBytes());
            String hud116 = new String(jar.getInputStream(jar.getEntry("droidbridge_dualscreen.hud116.mixins.json")).readAllBytes());
            assertTrue(fabric.contains("droidbridge_dualscreen.legacy4j.mixins.json") && fabric.contains("droidbridge_dualscreen.hud116.mixins.json"));
            assertEquals("ca.solsatra.droidbridge.dualscreen.mixin", Run.value(legacy4j, "package"));
            assertTrue(legacy4j.contains("\"Legacy4JGuiItemRenderStateMixin\""));
            assertEquals("ca.solsatra.droidbridge.dualscreen.mixin116.DroidBridgeLegacyXpMixinPlugin", Run.value(hud116, "plugin"));
            assertTrue(hud116.contains("\"DroidBridge116InGameHudMixin\""));
            for (String mixin : new String[]{"ca/solsatra/droidbridge/dualscreen/mixin/Legacy4JGuiItemRenderStateMixin.class",
                    "ca/solsatra/droidbridge/dualscreen/mixin116/DroidBridge116InGameHudMixin.class"}) {
                assertTrue(jar.getEntry(mixin) != null, mixin);
            }
        }
    }

    @Test
    void xpMethodsReturnEarlyOnlyWhileTheHudIsHidden() throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = Gui.class.getResourceAsStream("Gui.class")) {
            new ClassReader(in).accept(node, 0);
        }
        new DroidBridgeLegacyXpMixinPlugin().postApply("net.minecraft.client.gui.Gui", node, "DroidBridge116InGameHudMixin", null);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        byte[] patched = writer.toByteArray();
        Class<?> gui = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(Gui.class.getName(), patched, 0, patched.length);
            }
        }.define();
        Object hud = gui.getConstructor().newInstance();
        Field drawn = gui.getField("drawn");

        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", Files.createTempDirectory("xp-gate").toString());
        try {
            DroidBridgeDualScreenConfig.setHideExternalHud(true);
            gui.getMethod("renderExperienceBar").invoke(hud);
            gui.getMethod("renderExperienceLevel").invoke(hud);
            assertEquals(0, drawn.getInt(null));
            gui.getMethod("renderHotbar").invoke(hud);
            assertEquals(1, drawn.getInt(null));

            DroidBridgeDualScreenConfig.setHideExternalHud(false);
            gui.getMethod("renderExperienceBar").invoke(hud);
            gui.getMethod("renderExperienceLevel").invoke(hud);
            assertEquals(3, drawn.getInt(null));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
