// Stand-in for the game's server player: name, position, world and network handler.
package net.minecraft;

public class class_3222 {
    /**
     * Set at construction here; in the game, the network handler assigns itself.
     */
    public final class_3244 field_13987 = new class_3244(this);
    private final String name;
    private volatile double x, y, z;
    private volatile class_1937 world;

    public class_3222(String name, class_1937 world) {
        this.name = name;
        this.world = world;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public class_1937 method_37908() { return world; }

    public void setPosition(class_1937 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
