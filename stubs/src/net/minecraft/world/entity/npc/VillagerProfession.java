// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession FARMER = new VillagerProfession("farmer");
    public static final VillagerProfession CLERIC = new VillagerProfession("cleric");

    private final String name;

    public VillagerProfession(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
