/*
 * Runs the Celestial Forge, where a core item and four pylons around it drive a timed ritual that
 * either completes or fails. Players insert or take the core, then `tryStart` matches a registry
 * recipe against the core and the pylon contents and records the ritual state. `serverTick`
 * re-checks the setup, plays phase sounds and finally calls `complete` or `fail`. `clientTick` and
 * the renderer read the timestamps and colours that these calls store. Every state change goes
 * through `setChangedAndSync`, so clients receive the same tag that is saved to disk.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.block.CelestialPylonBlock;
import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.entity.AncientGiantIronGolemEntity;
import com.welnorex.divinity.item.DiviniumAnnihilatorItem;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.ritual.forge.CelestialForgeRecipe;
import com.welnorex.divinity.ritual.forge.CelestialForgeRegistries;
import com.welnorex.divinity.ritual.forge.ForgePhases;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CelestialForgeBlockEntity extends BlockEntity {

    /**
     * Pylon slot order: index 0..3 maps to north, east, south and west, and the snapshot, contents
     * and assignment arrays all share this order.
     */
    public static final Direction[] PYLON_SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Sentinel for "never happened". Dividing by four keeps `now - NEVER` far from overflow, so a
     * client with no completion sees a huge positive gap rather than a wrapped negative one.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    private static final String TAG_CORE = "Core";
    private static final String TAG_RITUAL = "Ritual";
    private static final String TAG_START = "Start";
    private static final String TAG_DURATION = "Duration";
    private static final String TAG_COLOR = "Color";
    private static final String TAG_OUTCOME = "Outcome";
    private static final String TAG_INVOKER = "Invoker";
    private static final String TAG_SNAPSHOT = "PylonSnapshot";
    private static final String TAG_CORE_SNAPSHOT = "CoreSnapshot";
    private static final String TAG_COMPLETED = "CompletedAt";
    private static final String TAG_COMPLETED_COLOR = "CompletedColor";
    private static final String TAG_COMPLETED_ITEM = "CompletedWithItem";
    private static final String TAG_FAILED = "FailedAt";
    private static final String TAG_FAILED_COLOR = "FailedColor";

    /**
     * Holds one item after `insertCore`; after a completed ritual it holds the outcome stack
     * instead.
     */
    private ItemStack core = ItemStack.EMPTY;

    /**
     * A non-null id is the single flag for "ritual running" (see `isActive`); the fields below it
     * only have meaning while it is set.
     */
    private ResourceLocation ritualId;
    private long startTime;
    private int duration = 1;
    private int color = 0xFF5FD9;
    private String outcomeType = "";
    private UUID invoker;

    /**
     * Per-pylon samples of the offering each pylon contributes, captured at start for display
     * through `pylonOffering`, and emptied by `clearRitual`.
     */
    private final ItemStack[] pylonSnapshot = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Copy of the core at start; `stillValid` compares against it so any change to the core
     * mid-ritual makes the ritual fail.
     */
    private ItemStack coreSnapshot = ItemStack.EMPTY;

    /**
     * These fields are persisted and synced so clients can play the completion or failure effects;
     * `completedWithItem` is false when the outcome was a summon with no item.
     */
    private long completedAt = NEVER;
    private int completedColor = 0xFF5FD9;
    private boolean completedWithItem;
    private long failedAt = NEVER;
    private int failedColor = 0xFF5FD9;

    /**
     * Client-only memory of which completion burst was already drawn; it is not saved, so each
     * client draws a given burst at most once.
     */
    private long clientBurstShown = NEVER;

    public CelestialForgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CELESTIAL_CRUCIBLE.get(), pos, state);
    }

    /**
     * Worked example: forge at (0,64,0) and index 1 gives the block `ForgePhases.PYLON_DISTANCE`
     * blocks east. An index outside 0..3 throws on the array access.
     */
    public static BlockPos pylonPos(BlockPos forge, int index) {
        return forge.relative(PYLON_SIDES[index], ForgePhases.PYLON_DISTANCE);
    }

    /**
     * Returns null when the level is unset, when the block is not a pylon or is its upper half,
     * when there is no pylon block entity, or when the pillar is absent and `ensurePillar` returns
     * false.
     */
    public CelestialPylonBlockEntity pylon(int index) {
        if (level == null) return null;
        BlockPos pos = pylonPos(worldPosition, index);
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModBlocks.CELESTIAL_PYLON.get()) || CelestialPylonBlock.isUpper(state)) return null;
        if (!(level.getBlockEntity(pos) instanceof CelestialPylonBlockEntity pylon)) return null;
        return pylon.hasPillar() || pylon.ensurePillar() ? pylon : null;
    }

    /**
     * An empty list means all four pylons resolved; otherwise it holds their indices in slot
     * order.
     */
    public List<Integer> missingPylons() {
        List<Integer> missing = new ArrayList<>(4);
        for (int i = 0; i < PYLON_SIDES.length; i++) {
            if (pylon(i) == null) missing.add(i);
        }
        return missing;
    }

    /**
     * A missing pylon contributes an empty list rather than being skipped, so position i always
     * corresponds to pylon i when recipes assign offerings.
     */
    private List<List<ItemStack>> pylonContents() {
        List<List<ItemStack>> contents = new ArrayList<>(4);
        for (int i = 0; i < PYLON_SIDES.length; i++) {
            CelestialPylonBlockEntity pylon = pylon(i);
            contents.add(pylon == null ? List.of() : pylon.contents());
        }
        return contents;
    }

    public ItemStack pylonOffering(int index) {
        return pylonSnapshot[index];
    }

    /**
     * Looks outward from a pylon in each of the four directions for a forge at pylon distance and
     * returns the first active one in north, east, south, west order. `tryStart` uses this to stop
     * two forges from sharing a pylon.
     */
    public static CelestialForgeBlockEntity activeForgeOf(Level level, BlockPos pylonPos) {
        for (Direction side : PYLON_SIDES) {
            BlockPos candidate = pylonPos.relative(side, ForgePhases.PYLON_DISTANCE);
            if (level.getBlockEntity(candidate) instanceof CelestialForgeBlockEntity forge && forge.isActive()) {
                return forge;
            }
        }
        return null;
    }

    /**
     * Refused while a ritual runs, when the hand is empty, or when a core is already present.
     * Creative players keep their held item.
     */
    public boolean insertCore(Player player, ItemStack held) {
        if (isActive() || held.isEmpty() || !core.isEmpty()) return false;
        core = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);
        playSound(SoundEvents.AMETHYST_BLOCK_PLACE, 0.8f, 1.3f);
        setChangedAndSync();
        return true;
    }

    /**
     * The core is cleared and synced before handing it over. If the inventory cannot take it, the
     * item is dropped at the player instead.
     */
    public boolean takeCore(Player player) {
        if (isActive() || core.isEmpty()) return false;
        ItemStack taken = core;
        core = ItemStack.EMPTY;
        setChangedAndSync();
        if (!player.getInventory().add(taken)) player.drop(taken, false);
        playSound(SoundEvents.AMETHYST_BLOCK_HIT, 0.7f, 1.4f);
        return true;
    }

    public enum StartResult { STARTED, BUSY, MISSING_PYLONS, NO_RITUAL }

    /**
     * The checks run in this order: already active, missing pylons, pylon claimed by another
     * active forge, then recipe lookup. The first failing check decides the result, and the cast
     * assumes a server-side call.
     */
    public StartResult tryStart(ServerPlayer player) {
        if (isActive()) return StartResult.BUSY;
        ServerLevel serverLevel = (ServerLevel) level;
        if (!missingPylons().isEmpty()) return StartResult.MISSING_PYLONS;
        for (int i = 0; i < PYLON_SIDES.length; i++) {
            CelestialForgeBlockEntity other = activeForgeOf(serverLevel, pylonPos(worldPosition, i));
            if (other != null && other != this) return StartResult.BUSY;
        }

        List<List<ItemStack>> contents = pylonContents();
        var match = CelestialForgeRegistries.find(serverLevel.registryAccess(), core, contents);
        // `assign` maps each pylon index to an offering index, or to a negative value for a pylon
        // with no offering. A null result means the contents cannot satisfy the recipe even though
        // `find` matched.
        var assigned = match.isEmpty() ? null : match.get().getValue().assign(contents);
        if (match.isEmpty() || assigned == null) return StartResult.NO_RITUAL;
        CelestialForgeRecipe recipe = match.get().getValue();
        ritualId = match.get().getKey().location();
        // Game time at start; every elapsed value in `serverTick` and `clientTick` is measured
        // from here.
        startTime = serverLevel.getGameTime();
        duration = recipe.durationTicks();
        color = recipe.color();
        outcomeType = recipe.outcome().type();
        invoker = player.getUUID();
        for (int i = 0; i < 4; i++) {
            CelestialPylonBlockEntity pylon = pylon(i);
            CelestialForgeRecipe.Offering offering = assigned[i] >= 0
                    ? recipe.offerings().get(assigned[i]) : null;
            // A pylon that got no assigned offering shows an empty snapshot.
            pylonSnapshot[i] = pylon != null && offering != null
                    ? pylon.sample(offering.ingredient(), offering.count()) : ItemStack.EMPTY;
        }
        coreSnapshot = core.copy();
        setChangedAndSync();

        playSound(SoundEvents.BEACON_ACTIVATE, 1.6f, 0.72f);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);
        return StartResult.STARTED;
    }

    /**
     * Sends the particles only to the given player, with the long-distance flag set, marking each
     * missing pylon spot.
     */
    public void showMissingPylons(ServerPlayer player) {
        List<Integer> missing = missingPylons();
        ServerLevel serverLevel = (ServerLevel) level;
        for (int index : missing) {
            BlockPos at = pylonPos(worldPosition, index);
            serverLevel.sendParticles(player, ParticleTypes.END_ROD, true,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                    14, 0.18, 0.45, 0.18, 0.01);
        }
    }

    /**
     * Returns true at the first non-empty stack in any resolvable pylon; missing pylons count as
     * empty.
     */
    public boolean hasAnyOffering() {
        for (List<ItemStack> base : pylonContents()) {
            for (ItemStack stack : base) if (!stack.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Worked example: id `ns:ember` yields the key `ritual.ns.celestial_forge.ember`. The fallback
     * text is the preview item's name, or `ember` when the preview is empty.
     */
    public static Component ritualName(ResourceLocation id, CelestialForgeRecipe recipe) {
        ItemStack preview = recipe.outcome().previewStack();
        String fallback = preview.isEmpty() ? id.getPath() : preview.getHoverName().getString();
        return Component.translatableWithFallback(
                "ritual." + id.getNamespace() + ".celestial_forge." + id.getPath(), fallback);
    }


    public static void serverTick(Level level, BlockPos pos, BlockState state, CelestialForgeBlockEntity forge) {
        // Idle forges do nothing, and client levels are excluded. A ritual whose id no longer
        // resolves in the registry fails at once.
        if (forge.ritualId == null || !(level instanceof ServerLevel serverLevel)) return;
        var recipe = CelestialForgeRegistries.get(serverLevel.registryAccess(), forge.ritualId);
        if (recipe.isEmpty()) {
            forge.fail(serverLevel);
            return;
        }
        // With the check below, validation happens at elapsed 0, 4, 8 and so on, so a broken setup
        // is noticed within four ticks.
        long elapsed = serverLevel.getGameTime() - forge.startTime;
        // Re-validate the setup every fourth tick
        if ((elapsed & 3) == 0 && !forge.stillValid(recipe.get())) {
            forge.fail(serverLevel);
            return;
        }
        forge.phaseSounds(serverLevel, (int) elapsed);
        // Worked example: with duration 200, completion fires on the tick where elapsed reaches
        // 200. That tick is also a validation tick, because 200 & 3 is 0.
        if (elapsed >= forge.duration) forge.complete(serverLevel, recipe.get());
    }

    /**
     * Only checks an unchanged core, four present pylons and a still-possible assignment;
     * `complete` additionally rechecks that the recipe accepts the core.
     */
    private boolean stillValid(CelestialForgeRecipe recipe) {
        if (!ItemStack.matches(core, coreSnapshot)) return false;
        for (int i = 0; i < 4; i++) if (pylon(i) == null) return false;
        return recipe.assign(pylonContents()) != null;
    }

    /**
     * Each one-shot cue fires only when elapsed equals its exact tick, so a cue plays once per
     * ritual. During channelling, ambient sounds repeat every 20 ticks with pitch rising with
     * progress; at t=0.5 the beacon pitch is 1.05 and the chime 1.1.
     */
    private void phaseSounds(ServerLevel serverLevel, int elapsed) {
        int d = duration;
        for (int i = 0; i < 4; i++) {
            if (elapsed == ForgePhases.pylonIgnitionTick(i, d)) {
                BlockPos at = pylonPos(worldPosition, i);
                // Pitch climbs per pylon; pylon 3 resonates at 0.8 + 0.54 = 1.34.
                serverLevel.playSound(null, at, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.4f, 0.8f + 0.18f * i);
                serverLevel.playSound(null, at, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.7f, 1.2f + 0.1f * i);
            }
        }

        if (elapsed == ForgePhases.tickAt(ForgePhases.CHANNEL_START, d)) {
            playSound(SoundEvents.BEACON_POWER_SELECT, 1.4f, 0.6f);
            playSound(SoundEvents.PORTAL_TRIGGER, 0.35f, 1.6f);
        }
        float t = elapsed / (float) d;
        if (t > ForgePhases.CHANNEL_START && t < ForgePhases.RELEASE_START && elapsed % 20 == 0) {
            playSound(SoundEvents.BEACON_AMBIENT, 1.5f, 0.6f + 0.9f * t);
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.5f + 1.2f * t);
        }
        if (elapsed == ForgePhases.tickAt(ForgePhases.CONVERGENCE_START, d)) {
            playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.3f, 1.35f);
            playSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.4f, 0.7f);
        }
        if (elapsed == ForgePhases.tickAt(ForgePhases.RELEASE_START, d)) {
            playSound(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.5f, 0.6f);
        }
    }

    /**
     * Re-derives the assignment from current contents rather than trusting the start-time one. It
     * fails when the core no longer matches, when no assignment exists, or when a non-summon
     * outcome produces no item, so nothing is consumed on those paths.
     */
    private void complete(ServerLevel serverLevel, CelestialForgeRecipe recipe) {
        List<List<ItemStack>> contents = pylonContents();
        int[] assigned = recipe.coreMatches(core) ? recipe.assign(contents) : null;
        if (assigned == null) {
            fail(serverLevel);
            return;
        }
        CelestialForgeRecipe.Outcome outcome = recipe.outcome();
        ItemStack result = outcomeStack(outcome);
        boolean summon = "ancient_giant_iron_golem".equals(outcome.type());
        if (result.isEmpty() && !summon) {
            fail(serverLevel);
            return;
        }
        for (int i = 0; i < 4; i++) {
            CelestialPylonBlockEntity pylon = pylon(i);
            // Pylons without an assigned offering keep their contents.
            if (pylon == null || assigned[i] < 0) continue;
            CelestialForgeRecipe.Offering offering = recipe.offerings().get(assigned[i]);
            pylon.consume(offering.ingredient(), offering.count());
        }
        // The old core is replaced by the outcome; `outcomeStack` built it from a copy of the
        // core.
        core = result;
        // The invoker is captured before `clearRitual` nulls it, because the advancement and the
        // summon still need it.
        UUID ritualInvoker = invoker;
        completedAt = serverLevel.getGameTime();
        completedColor = color;
        completedWithItem = !result.isEmpty();
        clearRitual();
        setChangedAndSync();

        Vec3 sphere = sphereCenter();
        serverLevel.sendParticles(ParticleTypes.FLASH, sphere.x, sphere.y, sphere.z, 2, 0, 0, 0, 0);
        serverLevel.sendParticles(ParticleTypes.END_ROD, sphere.x, sphere.y, sphere.z, 90, 0.4, 0.4, 0.4, 0.32);
        playSound(SoundEvents.END_PORTAL_SPAWN, 1.25f, 1.15f);
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0f, 1.6f);
        playSound(SoundEvents.PLAYER_LEVELUP, 0.9f, 0.7f);

        // The advancement goes only to an invoker who is online at completion time.
        ServerPlayer performer = ritualInvoker == null ? null
                : serverLevel.getServer().getPlayerList().getPlayer(ritualInvoker);
        if (performer != null) {
            DivinityAdvancements.award(performer, "celestial_ritual");
        }

        if (summon) {
            summonAncientGiantIronGolem(serverLevel, ritualInvoker);
        }
    }

    /**
     * Stores time and colour for the client failure effect. The core and the pylon contents are
     * left untouched.
     */
    private void fail(ServerLevel serverLevel) {
        failedAt = serverLevel.getGameTime();
        failedColor = color;
        clearRitual();
        setChangedAndSync();
        Vec3 sphere = sphereCenter();
        serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, sphere.x, sphere.y, sphere.z, 24, 0.5, 0.5, 0.5, 0.03);
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, sphere.x, sphere.y, sphere.z, 40, 0.8, 0.8, 0.8, 0.25);
        playSound(SoundEvents.BEACON_DEACTIVATE, 1.6f, 0.6f);
        playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 1.3f, 0.55f);
    }

    /**
     * Resets only the ritual identity and snapshots; `startTime`, `duration` and `color` keep
     * their last values, and `isActive` becomes false.
     */
    private void clearRitual() {
        ritualId = null;
        outcomeType = "";
        invoker = null;
        for (int i = 0; i < pylonSnapshot.length; i++) pylonSnapshot[i] = ItemStack.EMPTY;
        coreSnapshot = ItemStack.EMPTY;
    }

    /**
     * Unknown outcome types yield an empty stack, which `complete` treats as failure unless the
     * type is the golem summon.
     */
    private ItemStack outcomeStack(CelestialForgeRecipe.Outcome outcome) {
        return switch (outcome.type()) {
            case "giant_baby" -> McaDivineBloodlineCompat.markBabyAsGiant(core.copy());
            case "annihilator_upgrade" -> {
                ItemStack annihilator = core.copy();
                DiviniumAnnihilatorItem.setLevel(annihilator, outcome.level());
                yield annihilator;
            }
            case "transform" -> {
                ItemStack shape = outcome.previewStack();
                // Converts a copy of the core to the preview's item with count 1; an empty preview
                // gives an empty result.
                yield shape.isEmpty() ? ItemStack.EMPTY : core.transmuteCopy(shape.getItem(), 1);
            }
            case "item" -> outcome.previewStack();
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Drops the core one block above the forge centre and drops the ritual state without touching
     * the pylons.
     */
    public void dropContents(Level level) {
        if (!core.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, core);
            core = ItemStack.EMPTY;
        }
        clearRitual();
    }

    /**
     * Cloud and sound effects play before the entity is created, so they appear even if creation
     * returns null.
     */
    private void summonAncientGiantIronGolem(ServerLevel serverLevel, UUID ritualInvoker) {
        Vec3 center = Vec3.atCenterOf(worldPosition);
        serverLevel.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.8, center.z, 140, 3.5, 0.6, 3.5, 0.2);
        serverLevel.playSound(null, worldPosition, SoundEvents.IRON_GOLEM_REPAIR, SoundSource.NEUTRAL, 2.5f, 0.55f);

        AncientGiantIronGolemEntity golem = ModEntities.ANCIENT_GIANT_IRON_GOLEM.get().create(serverLevel);
        if (golem == null) return;
        ServerPlayer player = ritualInvoker == null ? null
                : serverLevel.getServer().getPlayerList().getPlayer(ritualInvoker);
        Vec3 spawn = findIronGolemSpawn(serverLevel, golem, worldPosition);
        // The golem faces the online invoker. Worked example: a player directly south (+z) of the
        // spawn gives atan2(1,0) = 90°, minus 90 = yaw 0, which faces south.
        float yaw = player != null
                ? (float) (Mth.atan2(player.getZ() - spawn.z, player.getX() - spawn.x) * (180.0 / Math.PI)) - 90.0f
                : 0.0f;
        golem.moveTo(spawn.x, spawn.y, spawn.z, yaw, 0.0f);
        golem.setYHeadRot(yaw);
        golem.setYBodyRot(yaw);
        // Records the invoker as the golem's ritual owner, when there is one.
        if (ritualInvoker != null) golem.setRitualOwnerUuid(ritualInvoker);
        // If the level rejects the entity, the arrival effects are skipped.
        if (!serverLevel.addFreshEntity(golem)) return;

        serverLevel.sendParticles(ParticleTypes.EXPLOSION, golem.getX(), golem.getY() + 1.0, golem.getZ(), 10, 4.0, 1.0, 4.0, 0.05);
        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, golem.getX(), golem.getY() + 10.0, golem.getZ(), 160, 3.0, 9.0, 3.0, 0.3);
        serverLevel.playSound(null, golem.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 4.0f, 0.5f);
    }

    /**
     * Tries the spot above the forge first, then rings of radius 2, 4 … 14 at 16 angles each, with
     * heights from +3 down to -3. A candidate needs a sturdy top face below its feet, so at most
     * 784 candidates are tested. If none fits, it returns the first spot even though that did not
     * fit.
     */
    private static Vec3 findIronGolemSpawn(ServerLevel level, AncientGiantIronGolemEntity golem, BlockPos origin) {
        Vec3 fallback = new Vec3(origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() + 0.5);
        if (fitsGolem(level, golem, fallback)) return fallback;
        for (int radius = 2; radius <= 14; radius += 2) {
            for (int step = 0; step < 16; step++) {
                double angle = (Math.PI * 2) * step / 16.0;
                int x = Mth.floor(origin.getX() + 0.5 + Math.cos(angle) * radius);
                int z = Mth.floor(origin.getZ() + 0.5 + Math.sin(angle) * radius);
                for (int dy = 3; dy >= -3; dy--) {
                    BlockPos feet = new BlockPos(x, origin.getY() + dy, z);
                    BlockPos floor = feet.below();
                    if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                    Vec3 candidate = new Vec3(x + 0.5, feet.getY(), z + 0.5);
                    if (fitsGolem(level, golem, candidate)) return candidate;
                }
            }
        }
        return fallback;
    }

    /**
     * Moves the golem to the position to read its bounding box. This is harmless because
     * `summonAncientGiantIronGolem` calls `moveTo` afterwards. A spot fits only with no collisions
     * and no liquid inside the box.
     */
    private static boolean fitsGolem(ServerLevel level, AncientGiantIronGolemEntity golem, Vec3 position) {
        golem.setPos(position.x, position.y, position.z);
        AABB box = golem.getBoundingBox();
        return level.noCollision(golem, box) && !level.containsAnyLiquid(box);
    }


    /**
     * Purely visual: it changes no synced state, only `clientBurstShown`. Progress is clamped to
     * 0..1 so a late or early game time cannot overshoot the phases.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CelestialForgeBlockEntity forge) {
        RandomSource random = level.random;
        long now = level.getGameTime();
        Vec3 sphere = forge.sphereCenter();

        if (forge.isActive()) {
            float t = Mth.clamp((now - forge.startTime) / (float) forge.duration, 0.0f, 1.0f);
            float channel = ForgePhases.channel(t);
            for (int i = 0; i < 4; i++) {
                float on = ForgePhases.pylonIgnition(i, t);
                // Worked example: with channel 0.5 the threshold is 0.55, so each lit pylon emits
                // a particle on about 55% of ticks.
                if (on <= 0 || random.nextFloat() > 0.35f + 0.4f * channel) continue;
                BlockPos p = pylonPos(pos, i);
                double x = p.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.6;
                double y = p.getY() + 0.2 + random.nextDouble() * 1.1;
                double z = p.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.6;
                level.addParticle(ParticleTypes.END_ROD, x, y, z, 0.0, 0.02 + 0.03 * on, 0.0);
            }
            // Two particles per tick start 1.5 to 3.5 blocks out on a random angle, with velocity
            // pointing back toward the sphere's axis.
            if (channel > 0.1f) {
                for (int k = 0; k < 2; k++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = 1.5 + random.nextDouble() * 2.0;
                    level.addParticle(ParticleTypes.REVERSE_PORTAL,
                            sphere.x + Math.cos(a) * r, sphere.y + (random.nextDouble() - 0.5) * 2.0,
                            sphere.z + Math.sin(a) * r, -Math.cos(a) * 0.08, 0.0, -Math.sin(a) * 0.08);
                }
            }
            if (ForgePhases.convergence(t) > 0.0f && random.nextFloat() < 0.6f) {
                level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        sphere.x + (random.nextDouble() - 0.5) * 1.6, sphere.y + (random.nextDouble() - 0.5) * 1.6,
                        sphere.z + (random.nextDouble() - 0.5) * 1.6, 0, 0, 0);
            }
        }

        // The burst plays only within six ticks of completion and only once per `completedAt`
        // value, so a forge loaded long after completing shows no burst.
        long sinceComplete = now - forge.completedAt;
        if (sinceComplete >= 0 && sinceComplete < 6 && forge.clientBurstShown != forge.completedAt) {
            forge.clientBurstShown = forge.completedAt;
            for (int k = 0; k < 70; k++) {
                double vx = (random.nextDouble() - 0.5) * 0.9;
                double vy = (random.nextDouble() - 0.2) * 0.7;
                double vz = (random.nextDouble() - 0.5) * 0.9;
                level.addParticle(k % 3 == 0 ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD,
                        sphere.x, sphere.y, sphere.z, vx, vy, vz);
            }
            // Forty-eight particles spaced 7.5° apart spread outward in a flat ring at the base.
            for (int k = 0; k < 48; k++) {
                double a = (Math.PI * 2) * k / 48.0;
                level.addParticle(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.15, pos.getZ() + 0.5,
                        Math.cos(a) * 0.55, 0.02, Math.sin(a) * 0.55);
            }
        }
    }

    public Vec3 sphereCenter() {
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + ForgePhases.SPHERE_HEIGHT, worldPosition.getZ() + 0.5);
    }


    public boolean isActive() {
        return ritualId != null;
    }

    public ItemStack getCore() {
        return core;
    }

    public int getColor() {
        return color;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public int getCompletedColor() {
        return completedColor;
    }

    public boolean completedWithItem() {
        return completedWithItem;
    }

    public long getFailedAt() {
        return failedAt;
    }

    public int getFailedColor() {
        return failedColor;
    }

    /**
     * Includes `partialTick` for smooth rendering. Worked example: start 100, duration 200, game
     * time 150, partial 0.5 gives 50.5 / 200 ≈ 0.25.
     */
    public float progress(float partialTick) {
        if (!isActive() || level == null) return 0;
        return Mth.clamp((level.getGameTime() - startTime + partialTick) / duration, 0.0f, 1.0f);
    }

    /**
     * Plays at the block centre one block up, with no excluded player.
     */
    private void playSound(SoundEvent sound, float volume, float pitch) {
        if (level == null) return;
        level.playSound(null, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5,
                sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * Server-side changes also push a block update to clients, which carries `getUpdateTag`; on
     * the client only the dirty flag is set.
     */
    private void setChangedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Ritual fields are written only while active, and the timestamps only when they differ from
     * `NEVER`, so loading falls back to the defaults.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!core.isEmpty()) tag.put(TAG_CORE, core.save(registries));
        if (ritualId != null) {
            tag.putString(TAG_RITUAL, ritualId.toString());
            tag.putLong(TAG_START, startTime);
            tag.putInt(TAG_DURATION, duration);
            tag.putInt(TAG_COLOR, color);
            tag.putString(TAG_OUTCOME, outcomeType);
            if (invoker != null) tag.putUUID(TAG_INVOKER, invoker);
            ListTag snapshot = new ListTag();
            // Empty stacks become empty compounds so the list always has four entries in pylon
            // order; `parseOptional` reads an empty compound back as an empty stack.
            for (ItemStack stack : pylonSnapshot) snapshot.add(stack.isEmpty() ? new CompoundTag() : stack.save(registries));
            tag.put(TAG_SNAPSHOT, snapshot);
            if (!coreSnapshot.isEmpty()) tag.put(TAG_CORE_SNAPSHOT, coreSnapshot.save(registries));
        }
        if (completedAt != NEVER) {
            tag.putLong(TAG_COMPLETED, completedAt);
            tag.putInt(TAG_COMPLETED_COLOR, completedColor);
            tag.putBoolean(TAG_COMPLETED_ITEM, completedWithItem);
        }
        if (failedAt != NEVER) {
            tag.putLong(TAG_FAILED, failedAt);
            tag.putInt(TAG_FAILED_COLOR, failedColor);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core = tag.contains(TAG_CORE) ? ItemStack.parseOptional(registries, tag.getCompound(TAG_CORE)) : ItemStack.EMPTY;
        // An unparsable id gives null, which loads the forge as idle.
        ritualId = tag.contains(TAG_RITUAL) ? ResourceLocation.tryParse(tag.getString(TAG_RITUAL)) : null;
        if (ritualId != null) {
            startTime = tag.getLong(TAG_START);
            // Clamped to at least 1 because `progress` and `clientTick` divide by `duration`.
            duration = Math.max(1, tag.getInt(TAG_DURATION));
            color = tag.getInt(TAG_COLOR);
            outcomeType = tag.getString(TAG_OUTCOME);
            invoker = tag.hasUUID(TAG_INVOKER) ? tag.getUUID(TAG_INVOKER) : null;
            ListTag snapshot = tag.getList(TAG_SNAPSHOT, Tag.TAG_COMPOUND);
            for (int i = 0; i < pylonSnapshot.length; i++) {
                pylonSnapshot[i] = i < snapshot.size() ? ItemStack.parseOptional(registries, snapshot.getCompound(i)) : ItemStack.EMPTY;
            }
            coreSnapshot = tag.contains(TAG_CORE_SNAPSHOT)
                    ? ItemStack.parseOptional(registries, tag.getCompound(TAG_CORE_SNAPSHOT)) : ItemStack.EMPTY;
        } else {
            clearRitual();
        }
        completedAt = tag.contains(TAG_COMPLETED) ? tag.getLong(TAG_COMPLETED) : NEVER;
        // Absent colours read as 0, which matters only when the matching timestamp is set.
        completedColor = tag.getInt(TAG_COMPLETED_COLOR);
        completedWithItem = tag.getBoolean(TAG_COMPLETED_ITEM);
        failedAt = tag.contains(TAG_FAILED) ? tag.getLong(TAG_FAILED) : NEVER;
        failedColor = tag.getInt(TAG_FAILED_COLOR);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, ritual fields and timestamps included, so the client sees
        // the same values the server has.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putBoolean("Sync", true);
        return tag;
    }
}
