package com.welnorex.divinity.entity;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.AbyssalHeartEvents;
import com.welnorex.divinity.worldgen.build.StructureMob;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class VoidGuardianEntity extends Monster
        implements RitualEncounterEntity, StructureMob {

    /**
     * Holds the parameter of the current action, read together with the state.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_PARAM = SynchedEntityData.defineId(
            VoidGuardianEntity.class, EntityDataSerializers.INT);
    /**
     * The low four bits carry the action kind.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE = SynchedEntityData.defineId(
            VoidGuardianEntity.class, EntityDataSerializers.INT);

    // ── the post, if they were set to one ────────────────────────────────────
    @Nullable private Vec3 home;
    private float homeYaw;
    @Nullable private UUID homeOwner;
    @Nullable private Vec3 relic;
    @Nullable private net.minecraft.core.BlockPos relicChest;
    @Nullable private net.minecraft.core.BlockPos relicPartner;
    private boolean relicResolved;
    private boolean boundsResolved;
    @Nullable private net.minecraft.core.BlockPos altarPos;
    @Nullable private UUID ritualInstanceId;
    private int phase;
    private int stunTicks;
    @Nullable private PanoptesEntity lord;
    @Nullable private Vec3 lordHeart;
    private boolean discardOnLoad;

    private void dropVoidGem(ServerLevel level) {
        Vec3 at = chestCenter();
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level, at.x, at.y,
                        at.z, new ItemStack(ModItems.VOID_GEM.get()));
        // The gem never despawns. It gets a small upward pop and the normal pickup delay.
        item.setUnlimitedLifetime();
        item.setDeltaMovement(0, 0.15, 0);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    private void snapTether(ServerLevel level) {
        Vec3 chest = chestCenter();
        // A removed boss is treated as absent. The heart then falls back to the stored lordHeart,
        // and the boss id is sent as -1.
        PanoptesEntity boss = lord != null && !lord.isRemoved() ? lord : null;
        Vec3 heart = boss != null ? boss.core() : lordHeart;
        // With neither a live boss nor a stored heart, no effect or sound plays.
        if (heart == null) return;
        VoidGuardianFx.tetherSnap(level, this, chest, heart,
                boss != null ? boss.getId() : -1);
        for (Vec3 end : new Vec3[]{chest, heart}) {
            level.playSound(null, end.x, end.y, end.z,
                    SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 4.0F, 0.5F);
            level.playSound(null, end.x, end.y, end.z,
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                    4.0F, 0.6F);
        }
        level.playSound(null, heart.x, heart.y, heart.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4.0F, 0.45F);
    }

    // ── broken bars ──────────────────────────────────────────────────────────

    private void openCage(ServerLevel level) {
        if (relicChest == null) return;
        List<net.minecraft.core.BlockPos> bars = new ArrayList<>();
        // Scans a 13 x 12 x 13 box around the chest, from 2 below to 9 above, which is 2028
        // positions. Unloaded positions are skipped.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                relicChest.offset(-6, -2, -6), relicChest.offset(6, 9, 6))) {
            if (level.isLoaded(pos)
                    && level.getBlockState(pos).is(ModBlocks.ABYSSAL_BARS.get())) {
                // The positions from betweenClosed are reused mutable objects, so each one is
                // copied before it is stored.
                bars.add(pos.immutable());
            }
        }
        // When no bars are found, neither the dissolution nor the sounds happen.
        if (bars.isEmpty()) return;

        // Highest bars go first; within a row, the ones nearest the chest.
        net.minecraft.core.BlockPos chest = relicChest;
        bars.sort((a, b) -> a.getY() != b.getY()
                ? Integer.compare(b.getY(), a.getY())
                : Double.compare(a.distSqr(chest), b.distSqr(chest)));
        Vec3 at = Vec3.atCenterOf(chest);
        AbyssalHeartEvents.scheduleDissolution(level, at, bars, true, 3);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 3.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, 3.0F, 0.5F);
    }

    private void spawnDeathBurst(ServerLevel level) {
        Vec3 center = chestCenter();
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 3.0F, 0.52F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 2.0F, 0.72F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.4F, 0.5F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 2.0F, 0.68F);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z,
                3, 0.3, 0.7, 0.3, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z,
                120, 2.8, 3.9, 2.8, 0.34);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                100, 2.25, 3.05, 2.25, 0.24);
        VoidGuardianFx.death(level, center, phase, yBodyRot);
        if (relic != null) {
            VoidGuardianFx.sealBreak(level, relic);
            level.playSound(null, relic.x, relic.y, relic.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 3.0F, 0.6F);
            level.playSound(null, relic.x, relic.y, relic.z,
                    SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 3.0F, 0.5F);
        }
    }

    public void notifyLinkedAltarOfDefeat() {
        if (altarPos != null && ritualInstanceId != null
                && level() instanceof ServerLevel serverLevel) {
            // Load the altar's chunk so the defeat is not lost.
            if (!serverLevel.hasChunkAt(altarPos)) {
                // Forces the altar's chunk to load. The shift turns block coordinates into chunk
                // coordinates, so x = -17 gives chunk -2.
                serverLevel.getChunk(altarPos.getX() >> 4, altarPos.getZ() >> 4);
            }
            if (serverLevel.getBlockEntity(altarPos) instanceof DivineAltarBlockEntity altar) {
                altar.onEncounterEntityDefeated(ritualInstanceId, getUUID(), position());
            }
        }
    }

    @Override
    protected boolean shouldDropLoot() {
        return !servesPanoptes() && super.shouldDropLoot();
    }

    @Override
    public boolean shouldDropExperience() {
        return !servesPanoptes() && super.shouldDropExperience();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        if (servesPanoptes()) return;
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);
    }

    private boolean hasValidRitualLink(ServerLevel level) {
        if (altarPos != null && ritualInstanceId != null) {
            // An unloaded altar cannot be asked, so the link is kept.
            if (!level.hasChunkAt(altarPos)) return true;
            if (level.getBlockEntity(altarPos) instanceof DivineAltarBlockEntity altar
                    && altar.isLinkedEncounterActive(ritualInstanceId, getUUID())) {
                // The heartbeat is sent only while the altar confirms the link is active.
                altar.noteEncounterHeartbeat(ritualInstanceId, getUUID(), position());
                return true;
            }
            // The altar is loaded but does not recognise this encounter, or the block there is no
            // altar.
            return false;
        }
        // An entity with no altar binding always counts as validly linked.
        return true;
    }

    @Override
    public void divinity$bindToRitual(BlockPos altarPos, UUID ritualInstanceId) {
        this.altarPos = altarPos.immutable();
        this.ritualInstanceId = ritualInstanceId;
        // Binding to a ritual restores full health.
        setHealth(getMaxHealth());
    }

    @Override
    public BlockPos divinity$getAltarPos() {
        // Never returns null. An unbound guardian reports its own block position.
        return altarPos == null ? blockPosition() : altarPos;
    }

    @Override
    public UUID divinity$getRitualInstanceId() {
        return ritualInstanceId;
    }

    @Override
    public boolean shouldBeSaved() {
        // Servants of Panoptes are left out of chunk saves entirely.
        return !servesPanoptes() && super.shouldBeSaved();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (servesPanoptes()) {
            tag.putBoolean("DivinityPanoptesServant", true);
        }
        if (altarPos != null) {
            tag.putInt("DivinityAltarX", altarPos.getX());
            tag.putInt("DivinityAltarY", altarPos.getY());
            tag.putInt("DivinityAltarZ", altarPos.getZ());
        }
        if (ritualInstanceId != null) {
            tag.putUUID("DivinityRitualInstance", ritualInstanceId);
        }
        if (home != null && homeOwner != null) {
            putVec(tag, "DivinityPost", home);
            tag.putFloat("DivinityPostYaw", homeYaw);
            tag.putUUID("DivinityPostOwner", homeOwner);
            // The relic is written only when fully resolved, with all three positions present, and
            // only together with a post. On load, relicResolved is set only if this block was
            // saved.
            if (relicResolved && relic != null && relicChest != null && relicPartner != null) {
                putVec(tag, "DivinityRelic", relic);
                tag.putLong("DivinityRelicChest", relicChest.asLong());
                tag.putLong("DivinityRelicPartner", relicPartner.asLong());
            }
        }
        tag.putInt("DivinityPhase", phase);
        tag.putBoolean("DivinityDormant", isDormant());
        // Only the stunned state survives a save.
        tag.putInt("DivinityCombatState", getCombatState() == 3 ? 3 : 0);
        // Marks health as stored directly. Without it, every load would run the 1024-scale
        // conversion in readAdditionalSaveData again and rescale health each time.
        tag.putBoolean("DivinityDirectHealthV1", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only sets discardOnLoad here. The rest of the tag is still read as usual.
        if (tag.getBoolean("DivinityPanoptesServant")) {
            discardOnLoad = true;
        }
        // Older saves stored health on a 1024 scale; carry the fraction over.
        if (!tag.getBoolean("DivinityDirectHealthV1") && getHealth() <= 1024.0F) {
            // Keeps the old health as a share of 1024 and applies it to the current maximum. For
            // example, 512 of 1024 with a maximum of 300 gives 150.
            float oldFraction = Mth.clamp(getHealth() / 1024.0F, 0.0F, 1.0F);
            setHealth(getMaxHealth() * oldFraction);
        }
        if (tag.contains("DivinityAltarX") && tag.contains("DivinityAltarY")
                && tag.contains("DivinityAltarZ")) {
            altarPos = new BlockPos(tag.getInt("DivinityAltarX"), tag.getInt("DivinityAltarY"),
                    tag.getInt("DivinityAltarZ"));
        } else {
            altarPos = null;
        }
        ritualInstanceId = tag.hasUUID("DivinityRitualInstance")
                ? tag.getUUID("DivinityRitualInstance") : null;
        if (tag.contains("DivinityPost") && tag.hasUUID("DivinityPostOwner")) {
            home = getVec(tag, "DivinityPost");
            homeYaw = tag.getFloat("DivinityPostYaw");
            homeOwner = tag.getUUID("DivinityPostOwner");
            if (tag.contains("DivinityRelic")) {
                relic = getVec(tag, "DivinityRelic");
                relicChest = BlockPos.of(tag.getLong("DivinityRelicChest"));
                relicPartner = BlockPos.of(tag.getLong("DivinityRelicPartner"));
                relicResolved = true;
                syncRelic();
            }
        }
        // Never saved, so it is cleared on every load.
        boundsResolved = false;
        setPhase(tag.getInt("DivinityPhase"));
        // A save without the key loads as dormant. Only an explicit false wakes the guardian.
        setDormant(!tag.contains("DivinityDormant") || tag.getBoolean("DivinityDormant"));
        if (tag.getInt("DivinityCombatState") == 3) {
            setCombatState(3);
            // A restored stun always gets a fresh 50 ticks, not the time that was left when
            // saving.
            stunTicks = 50;
        } else {
            setCombatState(0);
        }
    }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        CompoundTag inner = new CompoundTag();
        inner.putDouble("X", v.x);
        inner.putDouble("Y", v.y);
        inner.putDouble("Z", v.z);
        tag.put(key, inner);
    }

    private static Vec3 getVec(CompoundTag tag, String key) {
        CompoundTag inner = tag.getCompound(key);
        return new Vec3(inner.getDouble("X"), inner.getDouble("Y"), inner.getDouble("Z"));
    }

    private record PendingLance(int id, Vec3 at, int fireTick) {}

    /** How many ticks the client plays an action's animation for. */
    public static int actionDuration(int kind, int param) {
        return switch (kind) {
            case 1 -> param
                    + 7
                    + 10;
            case 2 -> 18
                    + Math.max(0, param - 1) * 3
                    + 10;
            case 3 -> param + 14;
            case 10 -> 20 + Math.max(0, param - 1) * 14
                    + Mth.ceil(25) + 4;
            case 11 -> 26;
            case 4 -> 72;
            case 5 -> 32;
            case 6 -> 86;
            case 7 -> 36;
            case 8 -> param
                    + Mth.ceil(7.692307692307692)
                    + 12;
            case 9 -> 16;
            default -> 0;
        };
    }

    // === client-side presentation state ====================================

    private int clientAction = 0;
    private int clientActionAge;
    private int clientFadeAction = 0;
    private int clientFadeAge;
    private int clientFadeTicks;
    private int clientFadeParam;
    private int clientParam;
    private int clientBlinkTicks;
    private int clientBlinkSpan = 5;
    private float clientDissolve;
    private float clientDissolveO;
    private float clientTether;
    private float clientTetherO;
    private float clientVigil = 1f;
    private float clientVigilO = 1f;
    private float clientStun;
    private float clientStunO;
    private float clientAegis;
    private float clientAegisO;
    private int clientRiposte;
    private int clientRiposteTicks;

    // === the animation channels ===========================================
    private final float[] clientWings = new float[3];
    private final float[] clientWingsO = new float[3];

    private void tickClient() {
        Vec3 ward = getWard();
        // Ward particles spawn only every fourth tick, and only while the guardian is alive and
        // visible.
        if (ward != null && isAlive() && !isInvisible() && tickCount % 4 == 0) {
            Vec3 anchor = getWardAnchor();
            Vec3 knot = getWardKnot();
            double t = random.nextDouble();
            // Picks a uniformly random point on the segment from anchor to knot. It drifts toward
            // the knot at 0.08 per tick.
            Vec3 p = anchor.add(knot.subtract(anchor).scale(t));
            Vec3 v = knot.subtract(anchor).normalize().scale(0.08);
            level().addParticle(ParticleTypes.END_ROD, p.x, p.y, p.z, v.x, v.y, v.z);
            // One tick in three also adds a falling particle between the knot and the ward.
            if (random.nextInt(3) == 0) {
                Vec3 q = knot.add(ward.subtract(knot).scale(random.nextDouble()));
                level().addParticle(ParticleTypes.REVERSE_PORTAL, q.x, q.y, q.z, 0.0, -0.05, 0.0);
            }
        }
        if (clientAction != 0) {
            clientActionAge++;
            // The action is held 12 ticks past its duration before it clears itself.
            if (clientActionAge > actionDuration(clientAction, clientParam) + 12) {
                clientAction = 0;
            }
        }
        if (clientFadeTicks > 0) clientFadeTicks--;
        if (clientBlinkTicks > 0) clientBlinkTicks--;
        clientDissolveO = clientDissolve;
        if (isDissolving()) {
            // Reaches full dissolve in 16 ticks. Nothing here ever lowers it.
            clientDissolve = Math.min(1.0F, clientDissolve + 0.0625F);
        }
        clientTetherO = clientTether;
        boolean bound = servesPanoptes() && !isInvisible() && !isDissolving() && isAlive()
                && (clientAction != 7 || clientActionAge >= 16);
        // The tether takes 6 ticks to tighten fully and 8 ticks to release.
        clientTether = bound ? Math.min(1.0F, clientTether + 0.16666667F)
                : Math.max(0.0F, clientTether - 0.125F);
        clientVigilO = clientVigil;
        // Fades in over 30 ticks while dormant and out over 12 ticks when awake.
        clientVigil = isDormant() ? Math.min(1.0F, clientVigil + 0.033333335F)
                : Math.max(0.0F, clientVigil - 0.083333336F);
        clientAegisO = clientAegis;
        // The target is 0 in any combat state, 0.35 while dormant and 1 otherwise. A target of 0
        // drops the aegis at once instead of easing down.
        float aegisGoal = getCombatState() != 0 ? 0.0F : isDormant() ? 0.35F : 1.0F;
        clientAegis = aegisGoal <= 0.0F ? 0.0F
                : clientAegis < aegisGoal ? Math.min(aegisGoal, clientAegis + 0.083333336F)
                : Math.max(aegisGoal, clientAegis - 0.05F);
        if (clientRiposte > 0) clientRiposte--;
        clientStunO = clientStun;
        // Rises to full in 4 ticks while stunned and falls in 8 ticks.
        clientStun = getCombatState() == 3 ? Math.min(1.0F, clientStun + 0.25F)
                : Math.max(0.0F, clientStun - 0.125F);
        // Phase 0 shows one pair, phase 1 two pairs, and phase 2 or higher three pairs. Negative
        // phases still show one.
        int pairs = wingPairs(getPhase());
        for (int i = 0; i < clientWings.length; i++) {
            clientWingsO[i] = clientWings[i];
            float goal = i < pairs ? 1.0F : 0.0F;
            // Each pair opens over 24 ticks and folds over 30 ticks.
            clientWings[i] = goal > clientWings[i] ? Math.min(goal, clientWings[i] + 0.041666668F)
                    : Math.max(goal, clientWings[i] - 0.033333335F);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_ACTION_STATE.equals(key) && level().isClientSide) {
            // The action kind sits in the low four bits.
            int next = entityData.get(DATA_ACTION_STATE) & 0xf;
            // When an action ends, a snapshot of it is kept and blended out over 8 ticks.
            if (next == 0 && clientAction != 0) {
                clientFadeAction = clientAction;
                clientFadeAge = clientActionAge;
                clientFadeParam = clientParam;
                clientFadeTicks = 8;
            } else if (next != 0) {
                // A new action cancels any fade still running.
                clientFadeTicks = 0;
            }
            clientAction = next;
            clientActionAge = 0;
            clientParam = entityData.get(DATA_ACTION_PARAM);
            // Action 7 sets both vigil values to 0, so the next frame does not interpolate from
            // the old value.
            if (next == 7) {
                clientVigil = 0.0F;
                clientVigilO = 0.0F;
                if (servesPanoptes()) {
                    startClientUnfold(14);
                }
            }
        }
    }

    public float getClientVigil(float partialTick) {
        return Mth.lerp(partialTick, clientVigilO, clientVigil);
    }

    public float getClientAegis(float partialTick) {
        return Mth.lerp(partialTick, clientAegisO, clientAegis);
    }

    public void startClientRiposte(int ticks) {
        clientRiposte = ticks;
        // The span is at least 1, which keeps the division in getClientRiposte defined.
        clientRiposteTicks = Math.max(1, ticks);
    }

    public float getClientRiposte(float partialTick) {
        // Progress runs from 0 to 1 as the counter falls. With 10 ticks and 5 remaining, it is
        // 0.5.
        return clientRiposte <= 0 ? 0.0F
                : Mth.clamp(1.0F - (clientRiposte - partialTick) / clientRiposteTicks, 0.0F, 1.0F);
    }

    public float getClientStun(float partialTick) {
        return Mth.lerp(partialTick, clientStunO, clientStun);
    }

    public static int wingPairs(int phase) {
        return Mth.clamp(phase + 1, 1, 3);
    }

    public int getClientAction() {
        return clientAction;
    }

    public float getClientActionAge(float partialTick) {
        return clientActionAge + partialTick;
    }

    public int getClientActionParam() {
        return clientParam;
    }

    public int getClientFadeAction() {
        return clientFadeAction;
    }

    public float getClientFadeAge() {
        return clientFadeAge;
    }

    public int getClientFadeParam() {
        return clientFadeParam;
    }

    public float getClientFadeWeight(float partialTick) {
        return clientFadeTicks <= 0 ? 0.0F
                : Mth.clamp((clientFadeTicks - partialTick) / 8.0F, 0.0F, 1.0F);
    }

    public float getClientWing(int pair, float partialTick) {
        // The pair must be 0, 1 or 2.
        return Mth.lerp(partialTick, clientWingsO[pair], clientWings[pair]);
    }

    public void startClientBlink() {
        clientBlinkTicks = 5;
        clientBlinkSpan = 5;
    }

    public void startClientUnfold(int ticks) {
        // At least 1, so getClientBlink never divides by zero.
        clientBlinkTicks = Math.max(1, ticks);
        clientBlinkSpan = clientBlinkTicks;
    }

    public float getClientBlink(float partialTick) {
        return clientBlinkTicks <= 0 ? 0.0F
                : Mth.clamp((clientBlinkTicks - partialTick) / clientBlinkSpan, 0.0F, 1.0F);
    }

    public float getClientDissolve(float partialTick) {
        return Mth.lerp(partialTick, clientDissolveO, clientDissolve);
    }

    public float getClientTether(float partialTick) {
        return Mth.lerp(partialTick, clientTetherO, clientTether);
    }

    private static final class Lance {
        private final int id;
        private Vec3 pos;
        private final Vec3 velocity;
        private final int life;
        private int age;

        private Lance(int id, Vec3 pos, Vec3 velocity, int life) {
            this.id = id;
            this.pos = pos;
            this.velocity = velocity;
            this.life = life;
        }
    }

}
