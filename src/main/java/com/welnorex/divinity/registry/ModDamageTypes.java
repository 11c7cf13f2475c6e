/*
 * Holds resource keys for the mod's damage types and factory methods that turn a key into a
 * DamageSource. Each factory looks the key up in the DAMAGE_TYPE registry reached through a
 * level's registry access, or the entity's level. getHolderOrThrow throws if the type is not
 * present in the loaded data, so each key needs a matching data-driven damage type. The factories
 * differ only in what they attach to the source: nothing, a position, or a direct and a causing
 * entity, which decides who is credited for the damage.
 */
package com.welnorex.divinity.registry;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Damage type keys of the mod. Sources resolve their type through the level's registry access,
 * so the holder is a bound {@link net.minecraft.core.Holder.Reference}.
 */
public final class ModDamageTypes {
    /**
     * Each key is only a name, divinity:<path>, built by create. The damage type's properties come
     * from data, not from this class.
     */
    public static final ResourceKey<DamageType> DIVINIUM_ANNIHILATOR = create("divinium_annihilator");
    public static final ResourceKey<DamageType> DIVINE_AWAKENING = create("divine_awakening");
    public static final ResourceKey<DamageType> ABYSSAL_BARRIER = create("abyssal_barrier");
    public static final ResourceKey<DamageType> PANOPTES_JUDGMENT = create("panoptes_judgment");
    public static final ResourceKey<DamageType> ANCIENT_GIANT_WARDEN_MELEE = create("ancient_giant_warden_melee");
    public static final ResourceKey<DamageType> PANOPTES_UNMAKING = create("panoptes_unmaking");
    /**
     * Tentacle, devour, echo and soul have no dedicated factory. Callers pass these keys to
     * ancientGiantWarden instead.
     */
    public static final ResourceKey<DamageType> ANCIENT_GIANT_WARDEN_TENTACLE = create("ancient_giant_warden_tentacle");
    public static final ResourceKey<DamageType> ANCIENT_GIANT_WARDEN_DEVOUR = create("ancient_giant_warden_devour");
    public static final ResourceKey<DamageType> ANCIENT_GIANT_WARDEN_ECHO = create("ancient_giant_warden_echo");
    public static final ResourceKey<DamageType> ANCIENT_GIANT_WARDEN_SOUL = create("ancient_giant_warden_soul");
    public static final ResourceKey<DamageType> DIVINE_FIRE_FOLLOWUP = create("divine_fire_followup");
    public static final ResourceKey<DamageType> DIVINE_SWEEP = create("divine_sweep");
    public static final ResourceKey<DamageType> DIVINE_THUNDER = create("divine_thunder");
    public static final ResourceKey<DamageType> AWAKENING_ENERGY = create("awakening_energy");
    public static final ResourceKey<DamageType> AWAKENING_PURE = create("awakening_pure");
    public static final ResourceKey<DamageType> HOLY_LIGHT = create("holy_light");
    public static final ResourceKey<DamageType> GATEWAY_KEEPER = create("gateway_keeper");
    public static final ResourceKey<DamageType> FAILED_ASCENSION = create("failed_ascension");

    private ModDamageTypes() {
    }

    /**
     * Holy light damage attributed to no entity.
     */
    public static DamageSource holyLight(Level level) {
        // No entity and no position are attached, so the damage is credited to nobody.
        return new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(HOLY_LIGHT));
    }

    public static DamageSource holyLight(Entity god) {
        // The same entity serves as both direct and causing entity, so the god receives the
        // credit.
        return new DamageSource(god.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(HOLY_LIGHT), god, god);
    }

    public static DamageSource diviniumAnnihilator(Entity player) {
        return new DamageSource(player.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DIVINIUM_ANNIHILATOR), player, player);
    }

    public static DamageSource diviniumAnnihilator(Level level, @Nullable Entity owner, Vec3 at) {
        // A non-null owner takes priority: the result is the entity-attributed source, and the
        // position is discarded.
        if (owner != null) {
            return diviniumAnnihilator(owner);
        }
        // Without an owner, the source carries only the position. It has a location but no entity
        // to credit.
        return new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DIVINIUM_ANNIHILATOR), at);
    }

    public static DamageSource awakeningEnergy(Entity player) {
        return new DamageSource(player.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(AWAKENING_ENERGY), player, player);
    }

    public static DamageSource awakeningPure(Entity player) {
        return new DamageSource(player.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(AWAKENING_PURE), player, player);
    }

    public static DamageSource divineAwakening(Entity player) {
        return new DamageSource(player.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DIVINE_AWAKENING), player, player);
    }

    public static DamageSource panoptesJudgment(Entity judge) {
        return new DamageSource(judge.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(PANOPTES_JUDGMENT), judge, judge);
    }

    public static DamageSource abyssalBarrier(Level level) {
        // Like holyLight(Level), this attaches neither entity nor position.
        return new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ABYSSAL_BARRIER));
    }

    public static DamageSource ancientGiantWardenMelee(Entity warden) {
        return new DamageSource(warden.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ANCIENT_GIANT_WARDEN_MELEE), warden, warden);
    }

    public static DamageSource panoptesUnmaking(Entity source) {
        return new DamageSource(source.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(PANOPTES_UNMAKING), source, source);
    }

    /**
     * Accepts any damage type key, not only warden keys, and throws if the key is missing from the
     * registry. The warden is both direct and causing entity.
     */
    public static DamageSource ancientGiantWarden(Entity warden, ResourceKey<DamageType> type) {
        return new DamageSource(warden.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type), warden, warden);
    }

    public static DamageSource divineFireFollowUp(Entity direct, Entity causing) {
        // The registry is looked up through the direct entity's level. causing is stored as the
        // credited attacker and may be a different entity from direct.
        return new DamageSource(direct.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DIVINE_FIRE_FOLLOWUP), direct, causing);
    }

    public static DamageSource divineSweep(Entity wielder) {
        return new DamageSource(wielder.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DIVINE_SWEEP), wielder, wielder);
    }

    public static DamageSource divineThunder(Entity direct, Entity causing) {
        // Uses the same split as divineFireFollowUp: direct supplies the level and the direct
        // entity, and causing supplies the attacker credit.
        return new DamageSource(direct.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(DIVINE_THUNDER), direct, causing);
    }

    public static DamageSource gatewayKeeper(Entity keeper) {
        return new DamageSource(keeper.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(GATEWAY_KEEPER), keeper, keeper);
    }

    /**
     * The player who failed the ascension is only its direct entity, so no one else gets the
     * credit; as its cause, a server with PvP off would refuse the damage.
     */
    public static DamageSource failedAscension(Entity player) {
        // The causing entity is null on purpose, so the source has no attacker even though the
        // player is attached as the direct entity.
        return new DamageSource(player.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(FAILED_ASCENSION), player, null);
    }

    /**
     * Every key in this class shares the "divinity" namespace. For example, create("holy_light")
     * yields divinity:holy_light in the DAMAGE_TYPE registry.
     */
    private static ResourceKey<DamageType> create(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("divinity", path));
    }
}
