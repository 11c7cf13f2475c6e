/*
 * Runs timed chest rituals on the server. Once a second per player, a single chest holding an
 * exact recipe with exactly eight live end crystals within five blocks starts a ritual. Active
 * rituals are stored per level, keyed by chest position. Each server tick advances every ritual,
 * re-checks the chest and its original crystals, and sends particles and sounds. At the end the
 * ritual either replaces the chest contents with the result or fails. Both outcomes discard the
 * recorded crystals and set off explosions at their spots. Block-break and explosion handlers stop
 * anything from removing a ritual's chest while it runs.
 */
package com.welnorex.divinity.ritual;

import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class DiviniumRitualEvents {

    /**
     * Exact crystal count a ritual needs. Start and tick both compare with != so nine crystals in
     * range block a start just as seven do.
     */
    private static final int CRYSTAL_COUNT = 8;
    private static final double CRYSTAL_RADIUS = 5.0D;
    /**
     * Squared radius (25.0), so distance checks use distanceToSqr against the chest's block center
     * and skip a square root.
     */
    private static final double CRYSTAL_RADIUS_SQR = CRYSTAL_RADIUS * CRYSTAL_RADIUS;

    /**
     * Durations in server ticks at 20 per second: 200 ticks for the ingot and giant baby rituals,
     * 600 ticks for the annihilator.
     */
    private static final int INGOT_RITUAL_TICKS = 20 * 10;
    private static final int GIANT_BABY_RITUAL_TICKS = 20 * 10;
    private static final int ANNIHILATOR_RITUAL_TICKS = 20 * 30;

    /**
     * Running rituals per level, keyed by chest position. Weak keys let a level's entry be dropped
     * once nothing else references that level object. remove() deletes a level's inner map when it
     * becomes empty.
     */
    private static final Map<ServerLevel, Map<BlockPos, ActiveRitual>> ACTIVE = new WeakHashMap<>();

    private DiviniumRitualEvents() {
    }

    /**
     * Hooks the four handlers onto the NeoForge event bus; no ritual can start or advance until
     * this has run.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(DiviniumRitualEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DiviniumRitualEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(DiviniumRitualEvents::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(DiviniumRitualEvents::onExplosionDetonate);
    }

    /**
     * Acts only for server players and only on every 20th tick of the player. A cheap first filter
     * requires at least eight live crystals within 10 blocks of the player's box. Then every chest
     * in the 17-block cube around the player is tried, and tryStart skips chests that already run
     * a ritual, so several nearby players start it only once.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if ((player.tickCount % 20) != 0) return;

        ServerLevel level = player.serverLevel();
        AABB nearby = player.getBoundingBox().inflate(10.0D);
        List<EndCrystal> nearbyCrystals = level.getEntitiesOfClass(EndCrystal.class, nearby, Entity::isAlive);
        if (nearbyCrystals.size() < CRYSTAL_COUNT) return;

        BlockPos center = player.blockPosition();
        BlockPos min = center.offset(-8, -8, -8);
        BlockPos max = center.offset(8, 8, 8);

        for (BlockPos mutablePos : BlockPos.betweenClosed(min, max)) {
            // betweenClosed reuses one mutable position for every step, so a fixed copy is taken
            // before it is handed on.
            BlockPos pos = mutablePos.immutable();
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof ChestBlock)) continue;

            tryStart(level, pos);
        }
    }

    /**
     * The values are copied before iterating because tickRitual can remove its own entry through
     * fail or complete, and removing from the live HashMap during iteration would throw
     * ConcurrentModificationException.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (ServerLevel level : server.getAllLevels()) {
            Map<BlockPos, ActiveRitual> levelRituals = ACTIVE.get(level);
            if (levelRituals == null || levelRituals.isEmpty()) continue;

            for (ActiveRitual ritual : new ArrayList<>(levelRituals.values())) {
                tickRitual(level, ritual);
            }
        }
    }

    /**
     * Checks run cheapest first: already running, single chest, matching recipe, then exactly
     * eight crystals. computeIfAbsent can leave an empty map for the level when a check fails;
     * onServerTick skips empty maps.
     */
    private static void tryStart(ServerLevel level, BlockPos chestPos) {
        Map<BlockPos, ActiveRitual> levelRituals = ACTIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        if (levelRituals.containsKey(chestPos)) return;

        ChestBlockEntity chest = getSingleChest(level, chestPos);
        if (chest == null) return;

        RitualRecipe recipe = RitualRecipe.match(chest);
        if (recipe == null) return;

        List<EndCrystal> crystals = findCrystals(level, chestPos);
        if (crystals.size() != CRYSTAL_COUNT) return;

        // Only UUIDs are kept, and each tick resolves them again, so the ritual stays bound to
        // these eight crystals and ignores any placed later.
        List<UUID> crystalIds = crystals.stream().map(Entity::getUUID).toList();
        ActiveRitual ritual = new ActiveRitual(chestPos.immutable(), recipe, crystalIds, 0);
        levelRituals.put(chestPos.immutable(), ritual);

        BlockPos beamTarget = chestPos.above();
        for (EndCrystal crystal : crystals) {
            crystal.setBeamTarget(beamTarget);
        }

        level.playSound(
                null,
                chestPos,
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.BLOCKS,
                1.25F,
                recipe == RitualRecipe.ANNIHILATOR ? 0.65F : 0.9F
        );
    }

    /**
     * Each tick confirms the chest is still a single chest with the exact recipe, and that all
     * eight original crystals are alive and within five blocks. Any failed check ends the ritual
     * at once. The record is immutable, so the new elapsed count is stored with replace, while the
     * local ritual still holds the previous count.
     */
    private static void tickRitual(ServerLevel level, ActiveRitual ritual) {
        ChestBlockEntity chest = getSingleChest(level, ritual.chestPos());
        if (chest == null || !ritual.recipe().matches(chest)) {
            fail(level, ritual);
            return;
        }

        List<EndCrystal> crystals = getOriginalCrystals(level, ritual);
        if (crystals.size() != CRYSTAL_COUNT) {
            fail(level, ritual);
            return;
        }

        Vec3 chestCenter = Vec3.atCenterOf(ritual.chestPos());

        for (EndCrystal crystal : crystals) {
            // A crystal pushed farther than five blocks from the chest center fails the ritual.
            // The beam is re-aimed on every tick that passes.
            if (!crystal.isAlive() || crystal.position().distanceToSqr(chestCenter) > CRYSTAL_RADIUS_SQR) {
                fail(level, ritual);
                return;
            }

            crystal.setBeamTarget(ritual.chestPos().above());
        }

        int elapsed = ritual.elapsedTicks() + 1;
        replace(level, ritual.withElapsed(elapsed));
        // Example: a 200-tick ritual at elapsed 100 gives progress 0.5.
        float progress = Math.min(1.0F, elapsed / (float) ritual.recipe().durationTicks());

        spawnRitualVisuals(level, ritual, crystals, chestCenter, elapsed, progress);

        // Plays once per second. Pitch rises with progress but the added part is capped at 0.7.
        // Example: elapsed 100 of 200 gives pitch 1.3, and from 70% onward the pitch stays at 1.5.
        if (elapsed % 20 == 0) {
            level.playSound(
                    null,
                    ritual.chestPos(),
                    SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.BLOCKS,
                    0.75F,
                    0.8F + Math.min(0.7F, elapsed / (float) ritual.recipe().durationTicks())
            );
        }

        // Completion happens on the tick elapsed reaches the duration, for example tick 200 of the
        // ingot ritual, after that tick's visuals are sent.
        if (elapsed >= ritual.recipe().durationTicks()) {
            complete(level, ritual, chest, crystals);
        }
    }

    private static void spawnRitualVisuals(
            ServerLevel level,
            ActiveRitual ritual,
            List<EndCrystal> crystals,
            Vec3 center,
            int elapsed,
            float progress
    ) {
        // On even ticks, four spiral arms 90 degrees apart turn 0.18 radians per tick. Radius
        // grows from 0.75 to 1.30 and height from 0.35 to 1.50 as progress rises. Each arm's y
        // uses the fractional part of elapsed*0.055 plus a quarter-cycle offset, so it climbs and
        // restarts about every 18 ticks.
        if ((elapsed & 1) == 0) {
            double angle = elapsed * 0.18D;
            double radius = 0.75D + progress * 0.55D;
            double height = 0.35D + progress * 1.15D;
            for (int i = 0; i < 4; i++) {
                double armAngle = angle + i * (Math.PI / 2.0D);
                double x = center.x + Math.cos(armAngle) * radius;
                double z = center.z + Math.sin(armAngle) * radius;
                double y = center.y + 0.35D + ((elapsed * 0.055D + i * 0.25D) % 1.0D) * height;
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.015D + progress * 0.025D);

                // Dragon breath is added only past 55% progress.
                if (progress > 0.55F) {
                    level.sendParticles(ParticleTypes.DRAGON_BREATH, x, y, z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
                }
            }
        }

        // Every fourth tick, one item particle per visual ingredient is spaced evenly around a
        // circle. The ingot ritual shows four at 90 degrees apart; the annihilator shows five at
        // 72 degrees on a wider 1.25 radius. Each particle uses count 3 instead of 1 after 80%
        // progress.
        if (elapsed % 4 == 0) {
            List<ItemStack> visuals = ritual.recipe().visualIngredients();
            double baseAngle = elapsed * 0.11D;
            double radius = ritual.recipe() == RitualRecipe.ANNIHILATOR ? 1.25D : 1.05D;
            for (int i = 0; i < visuals.size(); i++) {
                double armAngle = baseAngle + i * (Math.PI * 2.0D / visuals.size());
                double x = center.x + Math.cos(armAngle) * radius;
                double z = center.z + Math.sin(armAngle) * radius;
                // Height bobs within plus or minus 0.22 around 0.9 above the chest center.
                double y = center.y + 0.9D + Math.sin(armAngle * 2.0D + elapsed * 0.07D) * 0.22D;
                level.sendParticles(
                        new ItemParticleOption(ParticleTypes.ITEM, visuals.get(i)),
                        x,
                        y,
                        z,
                        progress > 0.8F ? 3 : 1,
                        0.025D,
                        0.025D,
                        0.025D,
                        0.015D
                );
            }
        }

        // Every third tick, a spark sits on the line from one block above each crystal to 0.9
        // above the chest center. travel restarts every 30 ticks and only takes multiples of 0.1.
        // Example: at elapsed 15 the spark is halfway, and at elapsed 30 it is back at the
        // crystal.
        if (elapsed % 3 == 0) {
            double travel = (elapsed % 30) / 30.0D;
            for (EndCrystal crystal : crystals) {
                Vec3 from = crystal.position().add(0.0D, 1.0D, 0.0D);
                Vec3 toward = center.add(0.0D, 0.9D, 0.0D).subtract(from);
                Vec3 spark = from.add(toward.scale(travel));
                level.sendParticles(ParticleTypes.END_ROD, spark.x, spark.y, spark.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
                // Passing both the third-tick and even-tick tests means the electric spark appears
                // on every sixth tick once progress exceeds 70%.
                if (progress > 0.7F && (elapsed & 1) == 0) {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, spark.x, spark.y, spark.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
                }
            }
        }

        // Closing burst. For a 200-tick ritual, progress above 0.82 means elapsed above 164, so
        // bursts fall on ticks 170, 180, 190 and 200. The flash needs elapsed above 188, so it
        // appears only on ticks 190 and 200.
        if (progress > 0.82F && elapsed % 10 == 0) {
            level.sendParticles(
                    ParticleTypes.ENCHANT,
                    center.x,
                    center.y + 1.0D,
                    center.z,
                    ritual.recipe() == RitualRecipe.ANNIHILATOR ? 36 : 24,
                    1.1D,
                    0.7D,
                    1.1D,
                    0.12D
            );
            if (progress > 0.94F) {
                level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 1.0D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * The result is built before the chest is touched, so an empty result fails the ritual with
     * the contents intact. Otherwise every slot is cleared and the result goes into slot 13, the
     * middle of a 27-slot single chest. setChanged marks the block entity so the change is saved.
     */
    private static void complete(ServerLevel level, ActiveRitual ritual, ChestBlockEntity chest, List<EndCrystal> crystals) {
        ItemStack result = ritual.recipe().createResult(chest);
        if (result.isEmpty()) {
            fail(level, ritual);
            return;
        }

        chest.clearContent();
        chest.setItem(13, result);
        chest.setChanged();

        Vec3 center = Vec3.atCenterOf(ritual.chestPos());
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 1.0D, center.z, 3, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 1.0D, center.z, 110, 1.15D, 1.0D, 1.15D, 0.10D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, center.x, center.y + 0.85D, center.z, 90, 1.0D, 0.75D, 1.0D, 0.045D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 0.8D, center.z, 140, 1.25D, 0.9D, 1.25D, 0.10D);
        level.playSound(
                null,
                ritual.chestPos(),
                SoundEvents.END_PORTAL_SPAWN,
                SoundSource.BLOCKS,
                1.35F,
                ritual.recipe() == RitualRecipe.ANNIHILATOR ? 0.72F : 0.95F
        );

        // The map entry is dropped first, then the crystals that fed the ritual are consumed.
        remove(level, ritual.chestPos());
        controlledCrystalExplosions(level, crystals);
    }

    /**
     * Only the original crystals that still resolve and are alive are collected, which can be
     * fewer than eight. The chest and its contents are left as they are.
     */
    private static void fail(ServerLevel level, ActiveRitual ritual) {
        List<EndCrystal> remaining = getOriginalCrystals(level, ritual);
        remove(level, ritual.chestPos());
        controlledCrystalExplosions(level, remaining);
    }

    /**
     * All positions are collected and every crystal is discarded before any blast, so one blast
     * cannot reach another crystal from the list. Each blast has power 6.0, no fire, no source
     * entity and ExplosionInteraction.NONE, so it breaks no blocks but can hurt entities.
     */
    private static void controlledCrystalExplosions(ServerLevel level, List<EndCrystal> crystals) {
        List<Vec3> positions = new ArrayList<>(crystals.size());
        for (EndCrystal crystal : crystals) {
            if (!crystal.isAlive()) continue;
            positions.add(crystal.position());
            crystal.setBeamTarget(null);
            crystal.discard();
        }

        for (Vec3 pos : positions) {
            level.explode(null, pos.x, pos.y, pos.z, 6.0F, false, Level.ExplosionInteraction.NONE);
        }
    }

    private static ChestBlockEntity getSingleChest(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Returns null for any block that is not a chest, for half of a double chest, and when the
        // block entity is not a ChestBlockEntity.
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            return null;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ChestBlockEntity chest ? chest : null;
    }

    /**
     * The box, the chest block grown five blocks on every side, is only a coarse filter. The
     * sphere test from the chest center, applied to each crystal's position, decides membership.
     */
    private static List<EndCrystal> findCrystals(ServerLevel level, BlockPos chestPos) {
        Vec3 center = Vec3.atCenterOf(chestPos);
        AABB box = new AABB(chestPos).inflate(CRYSTAL_RADIUS);
        return level.getEntitiesOfClass(
                EndCrystal.class,
                box,
                crystal -> crystal.isAlive() && crystal.position().distanceToSqr(center) <= CRYSTAL_RADIUS_SQR
        );
    }

    /**
     * UUIDs that no longer resolve in this level, or resolve to something dead or not a crystal,
     * are left out. At most eight come back, and callers treat any shortfall as failure.
     */
    private static List<EndCrystal> getOriginalCrystals(ServerLevel level, ActiveRitual ritual) {
        List<EndCrystal> crystals = new ArrayList<>(CRYSTAL_COUNT);
        for (UUID id : ritual.crystalIds()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof EndCrystal crystal && crystal.isAlive()) {
                crystals.add(crystal);
            }
        }
        return crystals;
    }

    /**
     * Breaking a running ritual's chest is cancelled, so the chest and its items stay. The ritual
     * fails instead and its crystals explode.
     */
    private static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        ActiveRitual ritual = get(level, pos);
        if (ritual == null) return;

        event.setCanceled(true);
        fail(level, ritual);
    }

    /**
     * Chest positions of running rituals are removed from the blast's block list, so the chest
     * survives other explosions. If the blast destroys a recorded crystal, the next tick finds
     * fewer than eight and fails.
     */
    private static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        Map<BlockPos, ActiveRitual> rituals = ACTIVE.get(level);
        if (rituals == null || rituals.isEmpty()) return;

        event.getAffectedBlocks().removeIf(rituals::containsKey);
    }

    private static ActiveRitual get(ServerLevel level, BlockPos pos) {
        Map<BlockPos, ActiveRitual> levelRituals = ACTIVE.get(level);
        return levelRituals == null ? null : levelRituals.get(pos);
    }

    private static void replace(ServerLevel level, ActiveRitual ritual) {
        // The same key overwrites the earlier record. computeIfAbsent recreates the level map if
        // it was removed in the meantime.
        ACTIVE.computeIfAbsent(level, ignored -> new HashMap<>()).put(ritual.chestPos(), ritual);
    }

    private static void remove(ServerLevel level, BlockPos pos) {
        Map<BlockPos, ActiveRitual> levelRituals = ACTIVE.get(level);
        if (levelRituals == null) return;

        levelRituals.remove(pos);
        // Dropping the emptied inner map keeps ACTIVE free of empty level maps created by this
        // path.
        if (levelRituals.isEmpty()) {
            ACTIVE.remove(level);
        }
    }

    /**
     * Each recipe supplies its own contents test and the items drawn in the particle circle.
     * createResult makes a fresh stack of the result item unless a recipe overrides it.
     */
    private enum RitualRecipe {
        DIVINIUM_INGOT(INGOT_RITUAL_TICKS, ModItems.DIVINIUM_INGOT) {
            @Override
            boolean matches(ChestBlockEntity chest) {
                // Totals are summed across slots, so eight gems split 5 and 3 over two slots
                // match. Any item outside the map rejects the chest.
                return exactContents(chest, Map.of(
                        ModItems.DIVINE_GEM.get(), 8,
                        Items.BEDROCK, 8,
                        ModItems.NETHERSTAR_BLOCK.get(), 8,
                        ModItems.AMPLIFICATION_GEM.get(), 8
                ));
            }

            @Override
            List<ItemStack> visualIngredients() {
                return List.of(
                        new ItemStack(ModItems.DIVINE_GEM.get()),
                        new ItemStack(Items.BEDROCK),
                        new ItemStack(ModItems.NETHERSTAR_BLOCK.get()),
                        new ItemStack(ModItems.AMPLIFICATION_GEM.get())
                );
            }
        },
        /**
         * No result item is given, so resultItem is null and createResult is overridden to use the
         * baby found in the chest.
         */
        GIANT_BABY(GIANT_BABY_RITUAL_TICKS) {
            @Override
            boolean matches(ChestBlockEntity chest) {
                return giantBabyContents(chest);
            }

            @Override
            List<ItemStack> visualIngredients() {
                return List.of(new ItemStack(ModItems.AMPLIFICATION_GEM.get()));
            }

            @Override
            ItemStack createResult(ChestBlockEntity chest) {
                // findSingleMcaBaby counts every baby item, marked or not. It returns empty when
                // there is none or more than one, and the ritual then fails in complete.
                ItemStack baby = findSingleMcaBaby(chest);
                return baby.isEmpty() ? ItemStack.EMPTY : McaDivineBloodlineCompat.markBabyAsGiant(baby);
            }
        },
        ANNIHILATOR(ANNIHILATOR_RITUAL_TICKS, ModItems.DIVINIUM_ANNIHILATOR) {
            @Override
            boolean matches(ChestBlockEntity chest) {
                return exactContents(chest, Map.of(
                        ModItems.DIVINIUM_BOW.get(), 1,
                        ModItems.DIVINIUM_BLOCK.get(), 4,
                        Items.BEACON, 1,
                        ModItems.DIVINE_GEM.get(), 8,
                        Items.NETHER_STAR, 8
                ));
            }

            @Override
            List<ItemStack> visualIngredients() {
                return List.of(
                        new ItemStack(ModItems.DIVINIUM_BOW.get()),
                        new ItemStack(ModItems.DIVINIUM_BLOCK.get()),
                        new ItemStack(Items.BEACON),
                        new ItemStack(ModItems.DIVINE_GEM.get()),
                        new ItemStack(Items.NETHER_STAR)
                );
            }
        };

        private final int durationTicks;
        /**
         * Null for GIANT_BABY, which makes the base createResult return ItemStack.EMPTY.
         */
        private final Supplier<? extends Item> resultItem;

        RitualRecipe(int durationTicks, Supplier<? extends Item> resultItem) {
            this.durationTicks = durationTicks;
            this.resultItem = resultItem;
        }

        RitualRecipe(int durationTicks) {
            this(durationTicks, null);
        }

        abstract boolean matches(ChestBlockEntity chest);

        abstract List<ItemStack> visualIngredients();

        int durationTicks() {
            return durationTicks;
        }

        ItemStack createResult(ChestBlockEntity chest) {
            return resultItem == null ? ItemStack.EMPTY : new ItemStack(resultItem.get());
        }

        /**
         * Constants are tried in declaration order and the first match wins; null means no recipe
         * fits.
         */
        static RitualRecipe match(ChestBlockEntity chest) {
            for (RitualRecipe recipe : values()) {
                if (recipe.matches(chest)) return recipe;
            }
            return null;
        }
    }

    /**
     * Only amplification gems and a single unmarked baby stack of count 1 are allowed. A foreign
     * item, an already marked baby, a stacked baby or a second baby all fall to the else branch
     * and reject at once. Gem totals must be exactly 8, for example 4 plus 4 across two slots.
     */
    private static boolean giantBabyContents(ChestBlockEntity chest) {
        int amplificationGems = 0;
        ItemStack baby = ItemStack.EMPTY;

        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (stack.isEmpty()) continue;

            if (stack.is(ModItems.AMPLIFICATION_GEM.get())) {
                amplificationGems += stack.getCount();
            } else if (McaDivineBloodlineCompat.isMcaBabyItem(stack) && !McaDivineBloodlineCompat.isMarkedGiantBaby(stack) && stack.getCount() == 1 && baby.isEmpty()) {
                baby = stack;
            } else {
                return false;
            }
        }

        return amplificationGems == 8 && !baby.isEmpty();
    }

    /**
     * Non-baby stacks are skipped here rather than rejected, since giantBabyContents has already
     * checked the slots.
     */
    private static ItemStack findSingleMcaBaby(ChestBlockEntity chest) {
        ItemStack found = ItemStack.EMPTY;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (stack.isEmpty() || !McaDivineBloodlineCompat.isMcaBabyItem(stack)) continue;
            if (!found.isEmpty()) return ItemStack.EMPTY;
            found = stack;
        }
        return found;
    }

    /**
     * Returns false at the first item outside the map. Otherwise the summed totals must equal the
     * required map exactly, so a missing item, a short count or an extra count all fail. An empty
     * chest gives an empty map and never matches.
     */
    private static boolean exactContents(ChestBlockEntity chest, Map<Item, Integer> required) {
        Map<Item, Integer> found = new HashMap<>();

        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (stack.isEmpty()) continue;

            if (!required.containsKey(stack.getItem())) {
                return false;
            }

            found.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }

        return found.equals(required);
    }

    /**
     * One immutable snapshot of a ritual. withElapsed copies everything except the tick count, and
     * the crystal id list is shared between copies.
     */
    private record ActiveRitual(BlockPos chestPos, RitualRecipe recipe, List<UUID> crystalIds, int elapsedTicks) {
        ActiveRitual withElapsed(int elapsed) {
            return new ActiveRitual(chestPos, recipe, crystalIds, elapsed);
        }
    }
}
