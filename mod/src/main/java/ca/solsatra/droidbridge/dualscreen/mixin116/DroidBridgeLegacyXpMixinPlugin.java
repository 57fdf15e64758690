/*
 * Rewrites matching HUD methods once Mixin has applied a mixin to a target class, adding a guard
 * that returns early when DroidBridgeDualScreenMod.shouldHideExternalHud reports true. postApply
 * filters targets by class-name suffix. It scans each void method's constant loads through
 * profilerMarkers and hands matching methods to injectHideGate. ASM tree fields and classes are
 * reached only through reflection. A static set shared across calls ensures each class, method and
 * descriptor key is patched at most once.
 */
package ca.solsatra.droidbridge.dualscreen.mixin116;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mapping-neutral fallback.
 * Instead of depending on HUD method names, find the InGameHud/Gui methods
 * containing the profiler markers expBar/expLevel (or jumpBar) and insert a
 * guard at the start of each that returns early when the external HUD is hidden.
 */
public final class DroidBridgeLegacyXpMixinPlugin implements IMixinConfigPlugin {
    /**
     * postApply runs once for each mixin applied to a class, so without this set a later run would
     * stack a second guard at the front of a method that is already patched.
     */
    private static final Set<String> PATCHED = new HashSet<>();

    public void onLoad(String mixinPackage) {
    }

    public String getRefMapperConfig() {
        return null;
    }

    /**
     * Every mixin in the config is applied, and all filtering happens later in postApply.
     */
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Because this runs after injection, the guard is placed ahead of everything already at the
     * method start, including any injected HEAD callbacks.
     */
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (targetClassName == null || targetClass == null) return;
        // Matches on the name suffix only, so a name ending in ".Gui" passes while one ending in
        // "GuiX" does not.
        if (!targetClassName.endsWith("class_329")
                && !targetClassName.endsWith("InGameHud")
                && !targetClassName.endsWith(".Gui")) return;
        try {
            // Fields are read by reflection. A missing field throws into the catch below, which
            // stops any further patching of this class.
            Object methodsRaw = targetClass.getClass().getField("methods").get(targetClass);
            if (!(methodsRaw instanceof List)) return;
            List<?> methods = (List<?>) methodsRaw;
            ArrayList<String> patched = new ArrayList<String>();
            for (Object method : methods) {
                if (method == null) continue;
                String name = String.valueOf(method.getClass().getField("name").get(method));
                String desc = String.valueOf(method.getClass().getField("desc").get(method));
                // The guard exits with a plain RETURN, so only void descriptors qualify: "(FI)V"
                // passes, while "(I)Z" is skipped.
                if (desc == null || !desc.endsWith("V")) continue;
                Set<String> profilerMarkers = profilerMarkers(method);
                // A method qualifies if it loads expBar or expLevel, or jumpBar on its own.
                boolean hasXpRendering = profilerMarkers.contains("expBar") || profilerMarkers.contains("expLevel");
                boolean hasLegacyMountBar = profilerMarkers.contains("jumpBar");
                if (!hasXpRendering && !hasLegacyMountBar) continue;

                // The descriptor is part of the key, so overloads with different descriptors are
                // tracked separately.
                String key = targetClassName + "#" + name + desc;
                // The check and the add happen under one lock, so two threads cannot both claim
                // the same key.
                synchronized (PATCHED) {
                    if (!PATCHED.add(key)) continue;
                }
                injectHideGate(method);
                patched.add(name + desc + " markers=" + profilerMarkers);
            }
            if (!patched.isEmpty()) {
                System.out.println("[DroidBridgeDualScreen] mapping-neutral XP HUD gate active; patched " + patched);
            } else {
                System.out.println("[DroidBridgeDualScreen] mapping-neutral XP HUD gate loaded but no expBar/expLevel method marker was found in " + targetClassName);
            }
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] mapping-neutral XP HUD gate failed safely: " + t);
        }
    }

    /**
     * Collects only the three known marker strings from LDC constants. Other constants are
     * ignored, and an empty set is returned when the instruction list or its array is null.
     */
    private static Set<String> profilerMarkers(Object method) throws Exception {
        HashSet<String> markers = new HashSet<String>();
        Object instructionsRaw = method.getClass().getField("instructions").get(method);
        if (instructionsRaw == null) return markers;
        Object[] array = (Object[]) instructionsRaw.getClass().getMethod("toArray").invoke(instructionsRaw);
        if (array == null) return markers;
        for (Object insn : array) {
            if (insn == null) continue;
            Class<?> insnClass = insn.getClass();
            // Only LdcInsnNode instances carry the cst field that is read below.
            if (!insnClass.getName().endsWith(".LdcInsnNode")) continue;
            Object cst = insnClass.getField("cst").get(insn);
            if (cst instanceof String) {
                String text = (String) cst;
                if ("expBar".equals(text) || "expLevel".equals(text) || "jumpBar".equals(text)) {
                    markers.add(text);
                }
            }
        }
        return markers;
    }

    /**
     * Guard trace: when shouldHideExternalHud returns 1, IFEQ falls through to RETURN; when it
     * returns 0, control jumps to skip and the original body runs unchanged.
     */
    private static void injectHideGate(Object method) throws Exception {
        Object instructionsRaw = method.getClass().getField("instructions").get(method);
        // ASM classes are resolved through the loader that owns the instruction list, so the new
        // nodes are of the same classes the list accepts.
        ClassLoader loader = instructionsRaw.getClass().getClassLoader();
        Class<?> abstractInsn = Class.forName("org.objectweb.asm.tree.AbstractInsnNode", false, loader);
        Class<?> insnList = Class.forName("org.objectweb.asm.tree.InsnList", false, loader);
        Class<?> methodInsn = Class.forName("org.objectweb.asm.tree.MethodInsnNode", false, loader);
        Class<?> labelInsn = Class.forName("org.objectweb.asm.tree.LabelNode", false, loader);
        Class<?> jumpInsn = Class.forName("org.objectweb.asm.tree.JumpInsnNode", false, loader);
        Class<?> insnNode = Class.forName("org.objectweb.asm.tree.InsnNode", false, loader);
        Class<?> frameNode = Class.forName("org.objectweb.asm.tree.FrameNode", false, loader);

        Object guard = insnList.getConstructor().newInstance();
        Method add = insnList.getMethod("add", abstractInsn);
        Object invoke = methodInsn.getConstructor(int.class, String.class, String.class, String.class, boolean.class)
                .newInstance(
                        Opcodes.INVOKESTATIC,
                        "ca/solsatra/droidbridge/dualscreen/DroidBridgeDualScreenMod",
                        "shouldHideExternalHud",
                        "()Z",
                        false
                );
        Object skip = labelInsn.getConstructor().newInstance();
        Object ifeq = jumpInsn.getConstructor(int.class, labelInsn).newInstance(Opcodes.IFEQ, skip);
        Object ret = insnNode.getConstructor(int.class).newInstance(Opcodes.RETURN);
        // An F_SAME frame at the branch target declares the entry locals and an empty stack, which
        // matches the state there because the guard leaves nothing on the stack.
        Object frame = frameNode.getConstructor(int.class, int.class, Object[].class, int.class, Object[].class)
                .newInstance(Opcodes.F_SAME, 0, null, 0, null);
        add.invoke(guard, invoke);
        add.invoke(guard, ifeq);
        add.invoke(guard, ret);
        add.invoke(guard, skip);
        add.invoke(guard, frame);
        // Inserting a whole list puts the guard before the first existing instruction.
        insnList.getMethod("insert", insnList).invoke(instructionsRaw, guard);

        // The call pushes one int, which IFEQ consumes, so the method needs at least one stack
        // slot; any failure while adjusting it is ignored.
        try {
            Field maxStackField = method.getClass().getField("maxStack");
            int maxStack = maxStackField.getInt(method);
            if (maxStack < 1) maxStackField.setInt(method, 1);
        } catch (Throwable ignored) {
        }
    }
}
