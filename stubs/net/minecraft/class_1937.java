// Stand-in for the game's world: only its registry key, and the keys of the three vanilla dimensions.
package net.minecraft;

public class class_1937 {
    public static final class_5321<class_1937> field_25179 = new class_5321<>();
    public static final class_5321<class_1937> field_25180 = new class_5321<>();
    public static final class_5321<class_1937> field_25181 = new class_5321<>();

    private final class_5321<class_1937> key;

    public class_1937(class_5321<class_1937> key) { this.key = key; }

    public class_5321<class_1937> method_27983() { return key; }
}
