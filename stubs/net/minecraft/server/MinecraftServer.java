// Stand-in for the game server: its player manager, max players and measured tick times.
package net.minecraft.server;

import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final long[] tickNanos = new long[100];
    private long ticks;

    public class_3324 method_3760() { return playerManager; }

    /** Average tick time in ms over the last 100 ticks (0 before the first). */
    public synchronized double method_54832() {
        int count = (int) Math.min(ticks, tickNanos.length);
        long sum = 0;
        for (int i = 0; i < count; i++) sum += tickNanos[i];
        return count == 0 ? 0 : sum / 1e6 / count;
    }

    public synchronized void recordTick(long nanos) { tickNanos[(int) (ticks++ % tickNanos.length)] = nanos; }

    public int method_3788() { return playerManager.method_14571().size(); }

    /** Max players, the game's default. */
    public int method_3802() { return 20; }
}
