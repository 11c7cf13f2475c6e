/*
 * Finds another mod's royal zombie, creeper and enderman types in the entity registry and builds
 * minions from them: `create` makes the mob, then `applyAncientRoyalScale` and
 * `applyAncientRoyalStats` enlarge and strengthen it, and `adoptRoyalZombieEscorts` turns freshly
 * spawned zombies around it into husks. The three types are looked up once, on the first call to
 * any type getter, type test or `create`, and cached in static fields. A type missing from the
 * registry stays null, so its test answers false and `create` returns null.
 */
package com.welnorex.divinity.compat.royalvariations;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.phys.AABB;

public final class RoyalVariationsCompat {
    public static final String MOD_ID = "royalvariations";
    /**
     * Base value given to the SCALE attribute; it replaces the base value rather than raising it.
     */
    public static final double ROYAL_MINION_SCALE = 1.35D;

    private static final ResourceLocation ROYAL_ZOMBIE_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "royal_zombie");
    private static final ResourceLocation ROYAL_CREEPER_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "royal_creeper");
    private static final ResourceLocation ROYAL_ENDERMAN_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "royal_enderman");
    private static final ResourceLocation DAZED_EFFECT_ID =
            ResourceLocation.fromNamespaceAndPath(MOD_ID, "dazed");

    /**
     * The first call sets this and fills all three fields for the rest of the run, so a type
     * registered later is never seen.
     */
    private static boolean resolved;
    private static EntityType<?> royalZombie;
    private static EntityType<?> royalCreeper;
    private static EntityType<?> royalEnderman;

    private RoyalVariationsCompat() {
    }

    /**
     * Health, damage, armor and toughness are floors that only raise a lower base value. For
     * example, a zombie with base max health 20 ends at 240. The speed value is a multiplier
     * instead, and a creeper's zero damage floor never raises its attack damage.
     */
    public enum RoyalMinionKind {
        ZOMBIE(240.0D, 30.0D, 18.0D, 10.0D, 1.30D),
        ENDERMAN(340.0D, 44.0D, 22.0D, 12.0D, 1.15D),
        CREEPER(200.0D, 0.0D, 14.0D, 8.0D, 1.25D);

        private final double health;
        private final double damage;
        private final double armor;
        private final double toughness;
        private final double speedMultiplier;

        RoyalMinionKind(double health, double damage, double armor, double toughness, double speedMultiplier) {
            this.health = health;
            this.damage = damage;
            this.armor = armor;
            this.toughness = toughness;
            this.speedMultiplier = speedMultiplier;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true; // Looked up once; missing types stay null.
        royalZombie = lookup(ROYAL_ZOMBIE_ID);
        royalCreeper = lookup(ROYAL_CREEPER_ID);
        royalEnderman = lookup(ROYAL_ENDERMAN_ID);
    }

    private static EntityType<?> lookup(ResourceLocation id) {
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        return type.orElse(null);
    }

    public static EntityType<?> royalZombieType() {
        resolve();
        return royalZombie;
    }

    public static EntityType<?> royalCreeperType() {
        resolve();
        return royalCreeper;
    }

    public static EntityType<?> royalEndermanType() {
        resolve();
        return royalEnderman;
    }

    public static boolean isRoyalZombie(Entity entity) {
        resolve();
        return entity != null && royalZombie != null && entity.getType() == royalZombie;
    }

    public static boolean isRoyalEnderman(Entity entity) {
        resolve();
        return entity != null && royalEnderman != null && entity.getType() == royalEnderman;
    }

    public static boolean isRoyalCreeper(Entity entity) {
        resolve();
        return entity != null && royalCreeper != null && entity.getType() == royalCreeper;
    }

    /**
     * Matches on the effect's registry key only; a holder with no key yields false.
     */
    public static boolean isDazedEffect(Holder<MobEffect> effect) {
        return effect != null && effect.unwrapKey().map(key -> key.location().equals(DAZED_EFFECT_ID)).orElse(false);
    }

    /**
     * Only constructs the entity; the caller still has to place it and add it to the level. A
     * created entity that is not a Mob is discarded, and null is returned in that case or when the
     * type is missing.
     */
    public static Mob create(RoyalMinionKind kind, ServerLevel level) {
        EntityType<?> type = switch (kind) {
            case ZOMBIE -> royalZombieType();
            case ENDERMAN -> royalEndermanType();
            case CREEPER -> royalCreeperType();
        };
        if (type == null) {
            return null;
        }
        Entity entity = type.create(level);
        if (entity instanceof Mob mob) {
            return mob;
        }
        if (entity != null) {
            entity.discard();
        }
        return null;
    }

    public static void applyAncientRoyalScale(Mob royal) {
        AttributeInstance scale = royal.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(ROYAL_MINION_SCALE);
        }
        // Without this the hitbox keeps its old size after the scale change.
        royal.refreshDimensions();
    }

    /**
     * Max health is raised before `setHealth`, so the mob starts full: a zombie goes 20 to 240,
     * then gets health 240. Speed is multiplied each call, so repeated calls compound: 0.23
     * becomes 0.299, then 0.3887. Knockback resistance is floored at 0.75.
     */
    public static void applyAncientRoyalStats(Mob royal, RoyalMinionKind kind) {
        raiseBase(royal, Attributes.MAX_HEALTH, kind.health);
        raiseBase(royal, Attributes.ATTACK_DAMAGE, kind.damage);
        raiseBase(royal, Attributes.ARMOR, kind.armor);
        raiseBase(royal, Attributes.ARMOR_TOUGHNESS, kind.toughness);
        AttributeInstance knockback = royal.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            knockback.setBaseValue(Math.max(knockback.getBaseValue(), 0.75D));
        }
        AttributeInstance speed = royal.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(speed.getBaseValue() * kind.speedMultiplier);
        }
        royal.setHealth(royal.getMaxHealth());
        royal.setCanPickUpLoot(false);
        if (kind == RoyalMinionKind.ZOMBIE) {
            equipSunWard(royal);
        }
    }

    /**
     * Never lowers a value, and skips attributes the mob does not have.
     */
    private static void raiseBase(Mob mob, Holder<Attribute> attribute, double floor) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(Math.max(instance.getBaseValue(), floor));
        }
    }

    /**
     * An existing helmet is left in place. The added golden helmet is unbreakable, hides that
     * tooltip line, and has a zero drop chance so it never drops.
     */
    private static void equipSunWard(Mob royal) {
        if (!royal.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            return;
        }
        ItemStack ward = new ItemStack(Items.GOLDEN_HELMET);
        ward.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        royal.setItemSlot(EquipmentSlot.HEAD, ward);
        royal.setDropChance(EquipmentSlot.HEAD, 0.0F);
    }

    /**
     * Only plain zombies count, not subtypes: alive, in their first tick, and carrying none of the
     * ignored tags. The search box grows 3.5 blocks on each horizontal side and 2 vertically. A
     * vehicle spawned the same tick is removed, and an escort stuck in blocks is discarded instead
     * of converted. Passing true keeps the zombie's equipment on the husk, and a null conversion
     * is skipped.
     */
    public static List<Husk> adoptRoyalZombieEscorts(ServerLevel level, Mob royal, String... ignoredTags) {
        List<Husk> adopted = new ArrayList<>();
        AABB area = royal.getBoundingBox().inflate(3.5D, 2.0D, 3.5D);
        for (Zombie escort : level.getEntitiesOfClass(Zombie.class, area,
                candidate -> candidate.getType() == EntityType.ZOMBIE && candidate.isAlive() && candidate.tickCount == 0 && !hasAnyTag(candidate, ignoredTags))) {
            Entity vehicle = escort.getVehicle();
            if (vehicle != null && vehicle.tickCount == 0) {
                escort.stopRiding();
                vehicle.discard();
            }
            if (!level.noCollision(escort, escort.getBoundingBox())) {
                escort.discard();
                continue;
            }
            Husk husk = escort.convertTo(EntityType.HUSK, true);
            if (husk != null) {
                adopted.add(husk);
            }
        }
        return adopted;
    }

    /**
     * With no tags given this always returns false, so nothing is excluded.
     */
    private static boolean hasAnyTag(Entity entity, String... tags) {
        for (String tag : tags) {
            if (entity.getTags().contains(tag)) {
                return true;
            }
        }
        return false;
    }
}
