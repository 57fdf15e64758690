// Stand-in for intermediary class_437 (Screen); only the constructor the legacy options screen calls.
package net.minecraft;

public abstract class class_437 {
    protected class_437(class_2561 title) {
    }
}
