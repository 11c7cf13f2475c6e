/*
 * Adds optional support for the mca mod to divine bloodlines and the Giant lineage. Villagers take
 * the strongest ascension stage of their online biological player parents, and become giants if
 * either parent is recorded as one. A marked baby item makes the next baby villager spawning
 * nearby a giant. register wires the listeners only when mca is loaded, and every use of mca types
 * goes through ensureReflection, which binds classes and methods once and switches the whole
 * feature off after any failure. Right-click handlers record pending placements in a static map
 * keyed by player UUID, and the join-level handler consumes them.
 */
package com.welnorex.divinity.compat.mca;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineBloodlineAttributes;
import com.welnorex.divinity.ascension.DivineEntityState;
import com.welnorex.divinity.registry.ModAttachments;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;

public final class McaDivineBloodlineCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MCA_MOD_ID = "mca";
    private static final String MALE_VILLAGER = "male_villager";
    private static final String FEMALE_VILLAGER = "female_villager";
    private static final String GIANT_BABY_MARKER = "DivinityGiantBaby";
    private static final int WHITE_HAIR = 0xFFFFFFFF;
    private static final int VIOLET_EYES = 0xFF9B4DFF;
    /**
     * A recorded placement stays usable for 40 game ticks after the click; once pruned, a later
     * baby no longer matches it.
     */
    private static final long GIANT_PLACEMENT_WINDOW_TICKS = 40L;
    /**
     * This is a squared distance, so a baby must join within 6 blocks of the centre of the
     * recorded block.
     */
    private static final double GIANT_PLACEMENT_RADIUS_SQR = 36.0D;
    /**
     * Each villager re-applies its attributes once per 200 ticks, staggered by entity id so that
     * not all villagers do it on the same tick.
     */
    private static final int ATTRIBUTE_SAFETY_INTERVAL_TICKS = 200;

    /**
     * Holds one pending placement per player, so a second click before the first is consumed
     * replaces it. Entries leave only by expiry, by being consumed, or through clearRuntimeState.
     */
    private static final Map<UUID, PendingGiantPlacement> PENDING_GIANT_PLACEMENTS = new HashMap<>();

    /**
     * Binding happens at most once per session, and reflectionAvailable can later be switched to
     * false by disableReflection. The warning flag keeps the failure log to a single message.
     */
    private static boolean reflectionAttempted;
    private static boolean reflectionAvailable;
    private static boolean reflectionWarningLogged;
    /**
     * These handles are null until ensureReflection binds them, and every caller checks
     * reflectionAvailable before invoking them.
     */
    private static Class<?> villagerClass;
    private static Class<?> babyItemClass;
    private static Method getRelationships;
    private static Method getFamilyEntry;
    private static Method father;
    private static Method mother;
    private static Method getRoot;
    private static Method getOrEmpty;
    private static Method isPlayer;
    private static Method setHairDye;
    private static Method setEyeDye;
    private static Method setEyeLeftDye;

    private McaDivineBloodlineCompat() {
    }

    /**
     * Empties all pending giant placements. Their expiry times are game times, so leftover entries
     * would otherwise be compared against another world's clock.
     */
    public static void clearRuntimeState() {
        PENDING_GIANT_PLACEMENTS.clear();
    }

    /**
     * Without mca nothing is registered, so no handler below ever runs. The attribute hook goes on
     * the mod bus and the game events on the NeoForge bus. The tick handler runs at LOWEST
     * priority, and the interaction and join handlers run at HIGHEST.
     */
    public static void register(IEventBus modEventBus) {
        if (!ModList.get().isLoaded(MCA_MOD_ID)) {
            return;
        }
        modEventBus.addListener(McaDivineBloodlineCompat::onModifyEntityAttributes);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, McaDivineBloodlineCompat::onEntityTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, McaDivineBloodlineCompat::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, McaDivineBloodlineCompat::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, McaDivineBloodlineCompat::onEntityJoinLevel);
    }

    /**
     * Gives both mca villager types armor, toughness, knockback resistance, attack knockback and
     * scale attributes. An attribute is added only when missing, so existing base values are kept.
     * Scale starts at 1.0 and the others at zero.
     */
    private static void onModifyEntityAttributes(EntityAttributeModificationEvent event) {
        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (!MCA_MOD_ID.equals(key.getNamespace())
                    || !(MALE_VILLAGER.equals(key.getPath()) || FEMALE_VILLAGER.equals(key.getPath()))) {
                continue;
            }
            if (!event.has(type, Attributes.ARMOR)) {
                event.add(type, Attributes.ARMOR, 0.0D);
            }
            if (!event.has(type, Attributes.ARMOR_TOUGHNESS)) {
                event.add(type, Attributes.ARMOR_TOUGHNESS, 0.0D);
            }
            if (!event.has(type, Attributes.KNOCKBACK_RESISTANCE)) {
                event.add(type, Attributes.KNOCKBACK_RESISTANCE, 0.0D);
            }
            if (!event.has(type, Attributes.ATTACK_KNOCKBACK)) {
                event.add(type, Attributes.ATTACK_KNOCKBACK, 0.0D);
            }
            if (!event.has(type, Attributes.SCALE)) {
                event.add(type, Attributes.SCALE, 1.0D);
            }
        }
    }

    /**
     * Only server-side mca villagers are handled. Unresolved lineages are retried, mortal
     * non-giants stop early, and divine villagers also get attribute upkeep, appearance refreshes
     * and slow regeneration.
     */
    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)
                || entity.level().isClientSide
                || !isMcaVillager(entity)) {
            return;
        }

        boolean divineResolved = entity.getData(ModAttachments.DIVINE_BLOODLINE_RESOLVED.get());
        // The resolved flag can stay false, for example while a parent is offline, so the check
        // repeats every 20 ticks until resolveBloodline sets it.
        if (!divineResolved && entity.tickCount % 20 == 0) {
            resolveBloodline(entity);
        }
        boolean giantResolved = entity.getData(ModAttachments.MCA_GIANT_RESOLVED.get());
        if (!giantResolved && entity.tickCount % 20 == 0) {
            resolveGiantLineage(entity);
        }
        boolean giant = entity.getData(ModAttachments.MCA_GIANT.get());
        AscensionStage stage = DivineEntityState.bloodline(entity);
        if (!giant && stage == AscensionStage.MORTAL) {
            return;
        }

        // floorMod keeps the result non-negative even if the sum is negative. For example, id 7
        // triggers at tickCount 193, 393 and so on.
        boolean attributeSafetyCheck = Math.floorMod(entity.tickCount + entity.getId(), ATTRIBUTE_SAFETY_INTERVAL_TICKS) == 0;
        if (giant && attributeSafetyCheck) {
            McaGiantAttributes.ensure(entity);
        }
        // A mortal giant ends here, after its giant attribute upkeep.
        if (stage == AscensionStage.MORTAL) {
            return;
        }
        if (attributeSafetyCheck) {
            DivineBloodlineAttributes.ensure(entity, stage);
        }
        // Dyes are applied on the first tick and every 100 ticks afterwards, which re-imposes them
        // if anything else changed them.
        if (entity.tickCount == 1 || entity.tickCount % 100 == 0) {
            applyDivineAppearance(entity);
        }
        // Heals at most 1 health per 20 ticks, capped at the missing amount. For example, 19.5 of
        // 20 heals 0.5.
        if (entity.isAlive() && entity.getHealth() < entity.getMaxHealth() && entity.tickCount % 20 == 0) {
            entity.heal(Math.min(1.0F, entity.getMaxHealth() - entity.getHealth()));
        }
    }

    /**
     * Keeps only the parents whose family-tree nodes report being players, then takes the highest
     * stage id among those online. If any such parent is offline and the best found is not
     * TRUE_DEITY, it returns without setting the resolved flag, so a later tick retries. For
     * example, one TRUE_DEITY parent online with the other offline resolves at once, while any
     * lower stage waits.
     */
    private static void resolveBloodline(LivingEntity child) {
        if (!ensureReflection()) {
            return;
        }
        try {
            FamilyContext family = familyContext(child);
            List<UUID> biologicalPlayerParents = new ArrayList<>(2);
            collectPlayerParent(family.root(), family.fatherId(), biologicalPlayerParents);
            collectPlayerParent(family.root(), family.motherId(), biologicalPlayerParents);
            // A villager with no player parents is settled as mortal for good and is never
            // rechecked.
            if (biologicalPlayerParents.isEmpty()) {
                markDivineResolved(child, AscensionStage.MORTAL, false);
                return;
            }

            ServerLevel level = (ServerLevel) child.level();
            AscensionStage strongest = AscensionStage.MORTAL;
            boolean waitingForOfflinePlayerParent = false;
            for (UUID parentId : biologicalPlayerParents) {
                ServerPlayer parent = level.getServer().getPlayerList().getPlayer(parentId);
                if (parent == null) {
                    waitingForOfflinePlayerParent = true;
                    continue;
                }
                AscensionStage parentStage = AscensionState.getStage(parent);
                if (parentStage.id() > strongest.id()) {
                    strongest = parentStage;
                }
            }
            if (waitingForOfflinePlayerParent
                    && strongest != AscensionStage.TRUE_DEITY) {
                return;
            }
            markDivineResolved(child, strongest, strongest != AscensionStage.MORTAL);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableReflection(exception);
        }
    }

    /**
     * A villager that is already a giant, for example from a marked baby, is re-marked so that it
     * gets the resolved flag and a lineage record. Otherwise it becomes a giant only if the
     * world's lineage data lists its father or mother.
     */
    private static void resolveGiantLineage(LivingEntity child) {
        if (!ensureReflection()) {
            return;
        }
        try {
            if (child.getData(ModAttachments.MCA_GIANT.get())) {
                markGiant(child, false);
                return;
            }
            FamilyContext family = familyContext(child);
            McaGiantLineageData lineage = McaGiantLineageData.get(((ServerLevel) child.level()).getServer());
            boolean inherited = lineage.isGiant(family.fatherId()) || lineage.isGiant(family.motherId());
            // The resolved flag is set before markGiant, so a non-inheriting villager is checked
            // only once.
            child.setData(ModAttachments.MCA_GIANT_RESOLVED.get(), true);
            if (inherited) {
                markGiant(child, true);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableReflection(exception);
        }
    }

    /**
     * Walks from the villager to its relationships, then to its family-tree node, then to the tree
     * root. The root is needed later to look up the parents' own nodes.
     */
    private static FamilyContext familyContext(LivingEntity child) throws ReflectiveOperationException {
        Object relationship = getRelationships.invoke(child);
        Object childNode = getFamilyEntry.invoke(relationship);
        Object root = getRoot.invoke(childNode);
        return new FamilyContext(root,
                normalizeParentId((UUID) father.invoke(childNode)),
                normalizeParentId((UUID) mother.invoke(childNode)));
    }

    /**
     * Both null and an all-zero UUID become null, so later lookups skip that parent.
     */
    private static UUID normalizeParentId(UUID parentId) {
        return parentId == null || parentId.equals(new UUID(0L, 0L)) ? null : parentId;
    }

    /**
     * Adds the parent only when the tree holds a node for it and that node reports being a player.
     * A result that is not an Optional counts as missing.
     */
    private static void collectPlayerParent(Object root, UUID parentId, List<UUID> output) throws ReflectiveOperationException {
        if (parentId == null) {
            return;
        }
        Object optional = getOrEmpty.invoke(root, parentId);
        if (!(optional instanceof Optional<?> nodeOptional) || nodeOptional.isEmpty()) {
            return;
        }
        Object parentNode = nodeOptional.get();
        if (Boolean.TRUE.equals(isPlayer.invoke(parentNode))) {
            output.add(parentId);
        }
    }

    /**
     * The stage and the resolved flag are always stored. Non-mortal stages also get bloodline
     * attributes, a full heal to the resulting maximum, and the divine dyes.
     */
    private static void markDivineResolved(LivingEntity child, AscensionStage stage, boolean announceDivineInheritance) {
        DivineEntityState.setBloodlineStage(child, stage);
        child.setData(ModAttachments.DIVINE_BLOODLINE_RESOLVED.get(), true);
        if (stage == AscensionStage.MORTAL) {
            return;
        }
        DivineBloodlineAttributes.ensure(child, stage);
        child.setHealth(child.getMaxHealth());
        applyDivineAppearance(child);
        if (announceDivineInheritance) {
            LOGGER.info("[Divinity/MCA] {} inherited the {} biological divine bloodline.",
                    child.getName().getString(), stage);
        }
    }

    /**
     * newlyGiant is read before the flag is set, so the heal and the log happen only the first
     * time. The world lineage record lets this villager's children inherit the lineage.
     * refreshDimensions recomputes the hitbox after the giant attributes are applied.
     */
    private static void markGiant(LivingEntity entity, boolean inherited) {
        boolean newlyGiant = !entity.getData(ModAttachments.MCA_GIANT.get());
        entity.setData(ModAttachments.MCA_GIANT.get(), true);
        entity.setData(ModAttachments.MCA_GIANT_RESOLVED.get(), true);
        McaGiantLineageData.get(((ServerLevel) entity.level()).getServer()).markGiant(entity.getUUID());
        McaGiantAttributes.ensure(entity);
        entity.refreshDimensions();
        if (newlyGiant) {
            entity.setHealth(entity.getMaxHealth());
            LOGGER.info("[Divinity/MCA] {} gained the Giant lineage{}.", entity.getName().getString(),
                    inherited ? " by biological inheritance" : "");
        }
    }

    /**
     * An empty stack returns false before any reflection is attempted.
     */
    public static boolean isMcaBabyItem(ItemStack stack) {
        return !stack.isEmpty() && ensureReflection() && babyItemClass != null && babyItemClass.isInstance(stack.getItem());
    }

    /**
     * Returns a single-item copy carrying a boolean marker in its custom data. The original stack
     * is left unchanged.
     */
    public static ItemStack markBabyAsGiant(ItemStack original) {
        ItemStack result = original.copy();
        result.setCount(1);
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putBoolean(GIANT_BABY_MARKER, true));
        return result;
    }

    /**
     * The marker counts only on mca baby items, so the same tag on any other item is ignored.
     */
    public static boolean isMarkedGiantBaby(ItemStack stack) {
        if (!isMcaBabyItem(stack)) {
            return false;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.copyTag().getBoolean(GIANT_BABY_MARKER);
    }

    /**
     * Records the block next to the clicked face.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isMarkedGiantBaby(event.getItemStack())) {
            return;
        }
        rememberPendingGiantPlacement(player, event.getPos().relative(event.getFace()));
    }

    /**
     * A use that hits no block records the player's own position instead.
     */
    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isMarkedGiantBaby(event.getItemStack())) {
            return;
        }
        rememberPendingGiantPlacement(player, player.blockPosition());
    }

    /**
     * Prunes first, then stores an expiry 40 ticks ahead. For example, a click at game time 1000
     * expires at 1040 and still matches at 1040, because pruning removes only times below the
     * current time.
     */
    private static void rememberPendingGiantPlacement(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.serverLevel();
        pruneExpiredPendingPlacements(level);
        PENDING_GIANT_PLACEMENTS.put(player.getUUID(), new PendingGiantPlacement(
                level.dimension(), position.immutable(), level.getGameTime() + GIANT_PLACEMENT_WINDOW_TICKS));
    }

    /**
     * Loaded giants re-apply their attributes and are re-registered in the lineage data, and
     * divine villagers re-apply their bloodline attributes. Only babies that have just spawned,
     * and not loaded from disk, can consume a pending placement.
     */
    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof LivingEntity entity)
                || !isMcaVillager(entity)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (entity.getData(ModAttachments.MCA_GIANT.get())) {
            McaGiantAttributes.ensure(entity);
            McaGiantLineageData.get(level.getServer()).markGiant(entity.getUUID());
        }
        AscensionStage stage = DivineEntityState.bloodline(entity);
        if (stage != AscensionStage.MORTAL) {
            DivineBloodlineAttributes.ensure(entity, stage);
        }
        if (event.loadedFromDisk() || !(entity instanceof AgeableMob ageable) || !ageable.isBaby()) {
            return;
        }
        pruneExpiredPendingPlacements(level);
        Iterator<Map.Entry<UUID, PendingGiantPlacement>> iterator = PENDING_GIANT_PLACEMENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingGiantPlacement pending = entry.getValue();
            // The first pending entry in the same dimension within range wins. It is removed, so
            // one marked baby yields exactly one giant.
            if (pending.dimension().equals(level.dimension())
                    && entity.distanceToSqr(pending.position().getX() + 0.5D,
                    pending.position().getY() + 0.5D,
                    pending.position().getZ() + 0.5D) <= GIANT_PLACEMENT_RADIUS_SQR) {
                iterator.remove();
                markGiant(entity, false);
                return;
            }
        }
    }

    /**
     * Expiry is compared against the given level's game time, including for entries recorded in
     * other dimensions.
     */
    private static void pruneExpiredPendingPlacements(ServerLevel level) {
        if (PENDING_GIANT_PLACEMENTS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        PENDING_GIANT_PLACEMENTS.values().removeIf(pending -> pending.expiresAt() < now);
    }

    /**
     * Sets white hair and violet eyes on both eye setters. A failure disables mca support, just as
     * a failed lineage lookup does.
     */
    private static void applyDivineAppearance(LivingEntity entity) {
        if (!ensureReflection()) {
            return;
        }
        try {
            setHairDye.invoke(entity, WHITE_HAIR);
            setEyeDye.invoke(entity, VIOLET_EYES);
            setEyeLeftDye.invoke(entity, VIOLET_EYES);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableReflection(exception);
        }
    }

    /**
     * Returns false whenever binding is unavailable, which makes every handler skip its work after
     * a failure.
     */
    private static boolean isMcaVillager(LivingEntity entity) {
        return ensureReflection() && villagerClass.isInstance(entity);
    }

    /**
     * The mod-loaded check runs on every call. Binding is tried only once, and if any single class
     * or method is missing, support stays off for the session without retrying.
     */
    private static boolean ensureReflection() {
        if (!ModList.get().isLoaded(MCA_MOD_ID)) {
            return false;
        }
        if (reflectionAttempted) {
            return reflectionAvailable;
        }
        reflectionAttempted = true;
        try {
            villagerClass = Class.forName("net.conczin.mca.entity.VillagerEntityMCA");
            babyItemClass = Class.forName("net.conczin.mca.item.BabyItem");
            Class<?> relationshipClass = Class.forName("net.conczin.mca.entity.ai.relationship.EntityRelationship");
            Class<?> nodeClass = Class.forName("net.conczin.mca.server.world.data.FamilyTreeNode");
            Class<?> rootClass = Class.forName("net.conczin.mca.server.world.data.FamilyTree");
            getRelationships = villagerClass.getMethod("getRelationships");
            getFamilyEntry = relationshipClass.getMethod("getFamilyEntry");
            father = nodeClass.getMethod("father");
            mother = nodeClass.getMethod("mother");
            getRoot = nodeClass.getMethod("getRoot");
            getOrEmpty = rootClass.getMethod("getOrEmpty", UUID.class);
            isPlayer = nodeClass.getMethod("isPlayer");
            setHairDye = villagerClass.getMethod("setHairDye", int.class);
            setEyeDye = villagerClass.getMethod("setEyeDye", int.class);
            setEyeLeftDye = villagerClass.getMethod("setEyeLeftDye", int.class);
            reflectionAvailable = true;
            LOGGER.info("[Divinity/MCA] Divine bloodline, Giant lineage and baby ritual compatibility enabled.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            disableReflection(exception);
        }
        return reflectionAvailable;
    }

    /**
     * Every call clears the availability flag, but only the first failure is logged, together with
     * its cause.
     */
    private static void disableReflection(Throwable cause) {
        reflectionAvailable = false;
        if (!reflectionWarningLogged) {
            reflectionWarningLogged = true;
            LOGGER.warn("[Divinity/MCA] MCA is installed but the compatibility API could not be bound; the optional MCA compatibility is disabled for this session.", cause);
        }
    }
    /**
     * Carries the tree root and the normalized parent IDs, either of which may be null.
     */
    private record FamilyContext(Object root, UUID fatherId, UUID motherId) {
    }

    /**
     * Records where and in which dimension a marked baby was used, and the game time after which
     * pruning drops the entry.
     */
    private record PendingGiantPlacement(ResourceKey<Level> dimension, BlockPos position, long expiresAt) {
    }
}
