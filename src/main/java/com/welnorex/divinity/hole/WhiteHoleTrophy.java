package com.welnorex.divinity.hole;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.mixin.ZombieVillagerAccessor;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModMobEffects;
import com.welnorex.divinity.registry.ModTags;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The tiny white hole: burns enemies, cures zombie villagers, heals, cleanses
 * and breeds the living, and speeds the growth of plants around it.
 */
public final class WhiteHoleTrophy {
    /** Damage dealt to enemies every half second. */
    private static final float BURN = 4;

    /** Animals of one kind nearby above which the light stops breeding that kind. */
    private static final int HERD = 16;
    private static final double HERD_REACH = 16.0;

    /** Blocks picked for a random tick every game tick. */
    private static final int GROWTH_PICKS = 6;

    private WhiteHoleTrophy() {}

    public static void tick(ServerLevel level, BlockPos pos) {
        // Re-added every tick, so the in-memory set, which is not saved, refills after a reload.
        TinyHoles.whiteStands(level, pos);
        // Staggered by position. touch runs every 10 ticks, and everySecond is true on every other
        // touch, when beat is a multiple of 20.
        long beat = level.getGameTime() + pos.asLong();
        if (beat % 10 == 0) touch(level, pos, (beat % 20) == 0);
        // Growth runs every tick, unlike touch.
        grow(level, pos);
    }

    /** Acts on every living thing within reach and in sight of the heart. */
    private static void touch(ServerLevel level, BlockPos pos, boolean everySecond) {
        Vec3 heart = SableCompat.toWorld(level, Vec3.atCenterOf(pos));
        double reach = TinyHoles.REACH;
        // The distance and sight tests sit inside the filter, so near holds only valid targets.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(heart, heart).inflate(reach),
                candidate -> candidate.isAlive() && !candidate.isSpectator()
                        && !(candidate instanceof ArmorStand)
                        && candidate.getBoundingBox().getCenter().distanceToSqr(heart) <= reach * reach
                        && TinyHoles.reaches(level, heart, candidate));
        if (near.isEmpty()) return;

        DamageSource light = ModDamageTypes.holyLight(level);
        // Counted lazily, at most once per touch, and only when an animal rolls a breeding chance.
        Object2IntOpenHashMap<EntityType<?>> herds = null;
        RandomSource random = level.random;
        for (LivingEntity e : near) {
            // Zombie villagers are enemies but are cured instead of burnt.
            if (e instanceof Enemy && !(e instanceof ZombieVillager)) {
                if (!e.getType().is(ModTags.EntityTypes.CREATURES_OF_LIGHT) && !AwakenedWhiteHole.boss(e)) {
                    // Clears the hurt cooldown so the burn is not swallowed by earlier damage.
                    e.invulnerableTime = 0;
                    e.hurt(light, BURN);
                    e.igniteForSeconds(2);
                }
            } else if (e instanceof ZombieVillager zombie) {
                cure(zombie);
            } else if (everySecond && living(e)) {
                // Regeneration II for 60 ticks (3 s), refreshed each second while in the light. It
                // is ambient, has no particles, and shows its icon.
                e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 1, true, false, true));
                cleanse(e);
                // Age 0 means an adult not on breeding cooldown.
                if (e instanceof Animal animal && animal.getAge() == 0 && !animal.isInLove()
                        && animal.canFallInLove() && random.nextInt(4) == 0) {
                    // A one-in-four chance each second, and only while the
                    // herd of that kind nearby is below HERD.
                    if (herds == null) herds = herds(level, heart);
                    // The count includes this animal. With 16 or more of its kind within
                    // HERD_REACH, it is left alone. No player is credited with the breeding.
                    if (herds.getInt(animal.getType()) < HERD) animal.setInLove(null);
                }
            }
        }
    }

    /**
     * Bodies the light heals: players, animals, villagers, golems, water and
     * ambient creatures, allays, and other friendly ageable mobs that are
     * neither enemies nor creatures of light.
     */
    static boolean living(LivingEntity e) {
        return e instanceof Player || e instanceof Animal
                || e instanceof AbstractVillager || e instanceof AbstractGolem
                || e instanceof WaterAnimal || e instanceof AmbientCreature
                || e instanceof Allay
                || e instanceof AgeableMob && !(e instanceof Enemy)
                        && e.getType().getCategory().isFriendly()
                        && !e.getType().is(ModTags.EntityTypes.CREATURES_OF_LIGHT);
    }

    /** Removes harmful effects, except awakening exhaustion. */
    static void cleanse(LivingEntity e) {
        // Collected first and removed afterwards, so the active-effect map is not changed while it
        // is being iterated.
        List<Holder<MobEffect>> harmful = new ArrayList<>();
        for (MobEffectInstance effect : e.getActiveEffects()) {
            Holder<MobEffect> kind = effect.getEffect();
            if (kind.value().getCategory() == MobEffectCategory.HARMFUL
                    && kind.value() != ModMobEffects.AWAKENING_EXHAUSTION.get()) harmful.add(kind);
        }
        for (Holder<MobEffect> kind : harmful) e.removeEffect(kind);
    }

    /**
     * Starts curing the zombie villager, or shortens a cure already under way
     * to 100 to 159 ticks.
     */
    static void cure(ZombieVillager zombie) {
        ZombieVillagerAccessor cure = (ZombieVillagerAccessor) zombie;
        // 100 to 159 ticks, about 5 to 8 seconds.
        int ticks = 100 + zombie.getRandom().nextInt(60);
        if (!zombie.isConverting()) {
            cure.divinity$startConverting(null, ticks);
        } else if (cure.divinity$conversionTime() > ticks) {
            cure.divinity$setConversionTime(ticks);
        }
    }

    /**
     * Converts the zombie villager at once if the conversion is allowed;
     * {@code by} is credited when it was not already converting.
     */
    static void cureNow(ZombieVillager zombie, ServerLevel level, @Nullable UUID by) {
        if (!zombie.isAlive() || zombie.isRemoved()) return;
        // Other listeners can veto the conversion. The delay callback is ignored because the
        // conversion finishes at once.
        if (!EventHooks.canLivingConvert(zombie, EntityType.VILLAGER, delay -> {})) return;
        ZombieVillagerAccessor cure = (ZombieVillagerAccessor) zombie;
        // Starting with 1 tick records who gets the credit before the conversion finishes.
        if (by != null && !zombie.isConverting()) cure.divinity$startConverting(by, 1);
        cure.divinity$finishConversion(level);
    }

    private static Object2IntOpenHashMap<EntityType<?>> herds(ServerLevel level, Vec3 heart) {
        Object2IntOpenHashMap<EntityType<?>> herds = new Object2IntOpenHashMap<>();
        for (Animal animal : level.getEntitiesOfClass(Animal.class,
                new AABB(heart, heart).inflate(HERD_REACH), LivingEntity::isAlive)) {
            herds.addTo(animal.getType(), 1);
        }
        return herds;
    }

    /**
     * Random-ticks a few blocks tagged {@link ModTags.Blocks#ENERGY_GROWABLE}
     * within reach and in sight of the heart.
     */
    private static void grow(ServerLevel level, BlockPos pos) {
        RandomSource random = level.random;
        // r = 8, so picks come from a 17-block cube, which is trimmed to a sphere below.
        int r = (int) TinyHoles.REACH;
        Vec3 heart = Vec3.atCenterOf(pos);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int n = 0; n < GROWTH_PICKS; n++) {
            at.set(pos.getX() + random.nextInt(2 * r + 1) - r,
                    pos.getY() + random.nextInt(2 * r + 1) - r,
                    pos.getZ() + random.nextInt(2 * r + 1) - r);
            // Unloaded positions are skipped rather than reading blocks from chunks that are not
            // loaded.
            if (!level.isLoaded(at)) continue;
            BlockState state = level.getBlockState(at);
            // The cheap state checks run before the distance and line-of-sight tests.
            if (!state.isRandomlyTicking() || !state.is(ModTags.Blocks.ENERGY_GROWABLE)) continue;

            Vec3 plant = Vec3.atCenterOf(at);
            // Measured in the level's own coordinates; clearTo converts both points to world space
            // itself.
            if (plant.distanceToSqr(heart) > r * r) continue;
            if (!TinyHoles.clearTo(level, heart, at)) continue;

            // Passed an immutable copy, since at is reused on the next pick.
            state.randomTick(level, at.immutable(), random);
        }
    }
}
