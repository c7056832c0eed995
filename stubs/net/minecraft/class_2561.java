// Stand-in for the game's text component: a literal string.
package net.minecraft;

@FunctionalInterface
public interface class_2561 {
    String getString();

    /** A literal text. */
    static class_2561 method_43470(String text) { return () -> text; }
}
