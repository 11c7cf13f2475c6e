// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.particles;

/** The vanilla particle kinds the mod names. */
public final class ParticleTypes {
    /**
     * Every kind in this stub passes false for overrideLimiter, unlike Minecraft, where a few
     * kinds, such as EXPLOSION_EMITTER, report true; nor are these kinds entered in any registry
     * here, as Minecraft's are.
     */
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType ASH = new SimpleParticleType(false);
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType(false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType CRIT = new SimpleParticleType(false);
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType(false);
    public static final SimpleParticleType DRAGON_BREATH = new SimpleParticleType(false);
    public static final SimpleParticleType DRIPPING_LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(false);
    public static final SimpleParticleType FALLING_LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType(false);
    public static final SimpleParticleType FIREWORK = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType FLASH = new SimpleParticleType(false);
    public static final SimpleParticleType GLOW = new SimpleParticleType(false);
    public static final SimpleParticleType GUST = new SimpleParticleType(false);
    public static final SimpleParticleType GUST_EMITTER_LARGE = new SimpleParticleType(false);
    public static final SimpleParticleType GUST_EMITTER_SMALL = new SimpleParticleType(false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType HEART = new SimpleParticleType(false);
    public static final SimpleParticleType ITEM_COBWEB = new SimpleParticleType(false);
    public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType POOF = new SimpleParticleType(false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType SCRAPE = new SimpleParticleType(false);
    public static final SimpleParticleType SCULK_CHARGE_POP = new SimpleParticleType(false);
    public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType SNEEZE = new SimpleParticleType(false);
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SPLASH = new SimpleParticleType(false);
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType(false);
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType(false);
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType(false);
    public static final SimpleParticleType WAX_ON = new SimpleParticleType(false);
    public static final SimpleParticleType WHITE_ASH = new SimpleParticleType(false);
    public static final SimpleParticleType WITCH = new SimpleParticleType(false);

    public static final ParticleType<BlockParticleOption> BLOCK = new Kind<>();
    public static final ParticleType<BlockParticleOption> DUST_PILLAR = new Kind<>();
    public static final ParticleType<ItemParticleOption> ITEM = new Kind<>();
    public static final ParticleType<DustParticleOptions> DUST = new Kind<>();
    public static final ParticleType<DustColorTransitionOptions> DUST_COLOR_TRANSITION = new Kind<>();
    public static final ParticleType<ShriekParticleOption> SHRIEK = new Kind<>();
    public static final ParticleType<VibrationParticleOption> VIBRATION = new Kind<>();

    private ParticleTypes() {
    }

    /**
     * Kind carries no codec or stream codec and always passes false for overrideLimiter, where
     * Minecraft's particle types with options are built with codecs for those options.
     */
    private static final class Kind<T extends ParticleOptions> extends ParticleType<T> {
        Kind() {
            super(false);
        }
    }
}
