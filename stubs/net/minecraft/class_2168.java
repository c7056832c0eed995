// Stand-in for the game's command source: its permission level, and whoever reads its feedback
// (the console prints it).
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final int permissionLevel;
    private final Consumer<String> output;

    public class_2168(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** Has permission level. */
    public boolean method_9259(int level) { return permissionLevel >= level; }

    /** Sends feedback; the second argument (tell the other operators) has no one to reach here. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }
}
