// Stand-in for the game's registry key: one instance per key, compared by identity.
package net.minecraft;

public final class class_5321<T> {
}
