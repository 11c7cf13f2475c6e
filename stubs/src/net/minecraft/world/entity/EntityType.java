// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Keeps its factory, category and size; {@link #create(Level)} calls the factory. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = plain(MobCategory.MISC);
    public static final EntityType<Zombie> ZOMBIE = Builder.of(Zombie::new, MobCategory.MONSTER).build("zombie");
    public static final EntityType<Husk> HUSK = Builder.of(Husk::new, MobCategory.MONSTER).build("husk");
    public static final EntityType<Zombie> DROWNED = plain(MobCategory.MONSTER);
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = Builder.of(ZombieVillager::new, MobCategory.MONSTER).build("zombie_villager");
    public static final EntityType<Skeleton> SKELETON = Builder.of(Skeleton::new, MobCategory.MONSTER).build("skeleton");
    public static final EntityType<AbstractSkeleton> STRAY = plain(MobCategory.MONSTER);
    public static final EntityType<AbstractSkeleton> BOGGED = plain(MobCategory.MONSTER);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = Builder.of(WitherSkeleton::new, MobCategory.MONSTER).build("wither_skeleton");
    public static final EntityType<Creeper> CREEPER = Builder.of(Creeper::new, MobCategory.MONSTER).build("creeper");
    public static final EntityType<Spider> SPIDER = Builder.of(Spider::new, MobCategory.MONSTER).build("spider");
    public static final EntityType<CaveSpider> CAVE_SPIDER = Builder.of(CaveSpider::new, MobCategory.MONSTER).build("cave_spider");
    public static final EntityType<EnderMan> ENDERMAN = Builder.of(EnderMan::new, MobCategory.MONSTER).build("enderman");
    public static final EntityType<Monster> ENDERMITE = plain(MobCategory.MONSTER);
    public static final EntityType<Raider> WITCH = plain(MobCategory.MONSTER);
    public static final EntityType<Warden> WARDEN = Builder.of(Warden::new, MobCategory.MONSTER).build("warden");
    public static final EntityType<Monster> GIANT = plain(MobCategory.MONSTER);
    public static final EntityType<Monster> GHAST = plain(MobCategory.MONSTER);
    public static final EntityType<Monster> PHANTOM = plain(MobCategory.MONSTER);
    public static final EntityType<Monster> SHULKER = plain(MobCategory.MONSTER);
    public static final EntityType<Monster> ELDER_GUARDIAN = plain(MobCategory.MONSTER);
    public static final EntityType<WitherBoss> WITHER = plain(MobCategory.MONSTER);
    public static final EntityType<EnderDragon> ENDER_DRAGON = Builder.of(EnderDragon::new, MobCategory.MONSTER).build("ender_dragon");
    public static final EntityType<EndCrystal> END_CRYSTAL = Builder.of(EndCrystal::new, MobCategory.MISC).build("end_crystal");
    public static final EntityType<Villager> VILLAGER = Builder.of(Villager::new, MobCategory.MISC).build("villager");
    public static final EntityType<Animal> SHEEP = plain(MobCategory.CREATURE);
    public static final EntityType<Animal> COW = plain(MobCategory.CREATURE);
    public static final EntityType<Animal> CHICKEN = plain(MobCategory.CREATURE);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    /**
     * Each type made here gets the same 0.6 by 1.8 size and no factory, so create returns null for
     * it. The real types carry their own sizes and build their entities, for example DROWNED or
     * COW.
     */
    private static <T extends Entity> EntityType<T> plain(MobCategory category) {
        return new EntityType<>(null, category, EntityDimensions.scalable(0.6F, 1.8F));
    }

    /**
     * Always null here, where the real method returns the type's registry id.
     */
    public static ResourceLocation getKey(EntityType<?> type) {
        return null;
    }

    /**
     * Always empty here, where the real method looks the id up in the entity type registry.
     */
    public static Optional<EntityType<?>> byString(String id) {
        return Optional.empty();
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    /**
     * Null here, where the real type returns its translated name.
     */
    public Component getDescription() {
        return null;
    }

    public AABB getSpawnAABB(double x, double y, double z) {
        float half = dimensions.width() / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.height(), z + half);
    }

    /**
     * Always false here, where the real check tests whether the type belongs to the tag.
     */
    public boolean is(TagKey<EntityType<?>> tag) {
        return false;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        /**
         * This and the builder calls below it, through updateInterval, drop their arguments. The
         * real builder stores fire immunity, the save and summon flags, the tracking range and the
         * update interval in the built type.
         */
        public Builder<T> passengerAttachments(float... offsets) {
            return this;
        }

        public Builder<T> ridingOffset(float offset) {
            return this;
        }

        public Builder<T> fireImmune() {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions);
        }
    }
}
