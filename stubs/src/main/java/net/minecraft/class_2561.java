// Stand-in for intermediary class_2561 (Text); only a type here.
package net.minecraft;

public interface class_2561 {
}
