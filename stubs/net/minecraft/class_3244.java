// Stand-in for the game's play network handler: the player it serves and the connection's latency.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) { this.field_14140 = player; }

    /** Latency in ms: the stand-in server's players sit on no network, so there is none. */
    public int method_52405() { return 0; }
}
