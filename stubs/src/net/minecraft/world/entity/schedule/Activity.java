// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.schedule;

public class Activity {
    public static final Activity PANIC = new Activity("panic");
    public static final Activity RAID = new Activity("raid");
    public static final Activity PRE_RAID = new Activity("pre_raid");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
