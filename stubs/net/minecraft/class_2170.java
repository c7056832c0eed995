// Stand-in for the game's command manager: the literal node builder and the registration
// environment.
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class class_2170 {
    /** A literal node builder. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    /** Registration environment; the stand-in server is a dedicated one. */
    public enum class_5364 { DEDICATED }
}
