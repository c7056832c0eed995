// Stand-in for the game's server player: name, position and network handler.
package net.minecraft;

public class class_3222 {
    public final class_3244 field_13987 = new class_3244(this);
    private final String name;
    private volatile double x, y, z;

    public class_3222(String name) { this.name = name; }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
