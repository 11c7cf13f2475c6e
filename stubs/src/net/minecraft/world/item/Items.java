// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

/** Each vanilla item the mod names, as a distinct plain item so identity checks tell them apart. */
public class Items {
    /**
     * Every entry is a plain Item with default properties, so each stacks to 64 and has no
     * durability or components, unlike Minecraft, where for example the golden sword and helmet
     * are damageable and the bucket stacks to 16.
     */
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item APPLE = new Item(new Item.Properties());
    public static final Item ARROW = new Item(new Item.Properties());
    public static final Item BEACON = new Item(new Item.Properties());
    public static final Item BEDROCK = new Item(new Item.Properties());
    public static final Item BLAZE_POWDER = new Item(new Item.Properties());
    public static final Item BONE = new Item(new Item.Properties());
    public static final Item BONE_MEAL = new Item(new Item.Properties());
    public static final Item BOOK = new Item(new Item.Properties());
    public static final Item BOW = new Item(new Item.Properties());
    public static final Item BREAD = new Item(new Item.Properties());
    public static final Item BUCKET = new Item(new Item.Properties());
    public static final Item CAULDRON = new Item(new Item.Properties());
    public static final Item CHEST = new Item(new Item.Properties());
    public static final Item COBWEB = new Item(new Item.Properties());
    public static final Item COOKIE = new Item(new Item.Properties());
    public static final Item CORNFLOWER = new Item(new Item.Properties());
    public static final Item DANDELION = new Item(new Item.Properties());
    public static final Item EMERALD = new Item(new Item.Properties());
    public static final Item ENCHANTED_BOOK = new Item(new Item.Properties());
    public static final Item END_CRYSTAL = new Item(new Item.Properties());
    public static final Item EXPERIENCE_BOTTLE = new Item(new Item.Properties());
    public static final Item FIREWORK_ROCKET = new Item(new Item.Properties());
    public static final Item GLASS_BOTTLE = new Item(new Item.Properties());
    public static final Item GOLDEN_HELMET = new Item(new Item.Properties());
    public static final Item GOLDEN_SWORD = new Item(new Item.Properties());
    public static final Item GRINDSTONE = new Item(new Item.Properties());
    public static final Item IRON_BLOCK = new Item(new Item.Properties());
    public static final Item IRON_GOLEM_SPAWN_EGG = new Item(new Item.Properties());
    public static final Item IRON_INGOT = new Item(new Item.Properties());
    public static final Item LIGHTNING_ROD = new Item(new Item.Properties());
    public static final Item MILK_BUCKET = new Item(new Item.Properties());
    public static final Item NETHER_STAR = new Item(new Item.Properties());
    public static final Item PISTON = new Item(new Item.Properties());
    public static final Item POPPY = new Item(new Item.Properties());
    public static final Item POTION = new Item(new Item.Properties());
    public static final Item REDSTONE = new Item(new Item.Properties());
    public static final Item ROTTEN_FLESH = new Item(new Item.Properties());
    public static final Item SLIME_BALL = new Item(new Item.Properties());
    public static final Item SPECTRAL_ARROW = new Item(new Item.Properties());
    public static final Item WATER_BUCKET = new Item(new Item.Properties());
    public static final Item ZOMBIE_HEAD = new Item(new Item.Properties());
}
