// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;

    boolean apply(boolean a, boolean b);
}
