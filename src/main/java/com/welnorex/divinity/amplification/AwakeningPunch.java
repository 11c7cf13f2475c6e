package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.enchantment.DivineChargedAttackEvents;
import com.welnorex.divinity.enchantment.DivineSweepingEdgeEvents;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Awakening fist strike: the attack charge is read at the start of {@code AttackEntityEvent}
 * and, at the end of it, turned into a punch effect and sounds scaled by strength (squared
 * charge, crit bonus) and body size. Virtual sweep hits
 * ({@link DivineSweepingEdgeEvents#isVirtualHitInProgress()}) get no punch of their own.
 */
public final class AwakeningPunch {

    /** Per-player strength memory between the two listeners of one attack. */
    private static final Map<ServerPlayer, Float> PENDING = new WeakHashMap<>();

    /**
     * Charge 0.2 squares to 0.04 and shows no punch at all.
     */
    private static final float MIN_STRENGTH = 0.05f;

    private AwakeningPunch() {
    }

    public static void register() {
        // reads the charge before other listeners act on the attack
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AwakeningPunch::readCharge);
        // LOWEST: runs after all other listeners
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AwakeningPunch::onAttack);
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent event) -> PENDING.remove(event.getEntity()));
    }

    private static void readCharge(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !DivineSweepingEdgeEvents.isVirtualHitInProgress()
                && AncientAwakeningEvents.isAwakeningActive(player)) {
            // An entry exists only for real hits while awakening is active. onAttack quits when it
            // finds none.
            PENDING.put(player, DivineChargedAttackEvents.attackCharge(player));
        }
    }

    private static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Removed before any check, so a value left by a rejected hit cannot carry into the next
        // attack.
        Float charge = PENDING.remove(player);
        Entity target = event.getTarget();
        if (charge == null || !(target instanceof LivingEntity victim)
                || !victim.isAlive() || !target.isAttackable()
                || target.skipAttackInteraction(player)
                || !AncientAwakeningEvents.isAwakeningActive(player)) {
            return;
        }
        // Squaring keeps weak swings faint. Charge 0.5 gives strength 0.25.
        float strength = charge * charge;
        boolean critical = charge > 0.9F
                && player.fallDistance > 0.0F && !player.onGround()
                && !player.onClimbable() && !player.isInWater()
                && !player.isPassenger() && !player.isSprinting();
        if (critical) {
            // A full-charge critical gives 1.25. The sounds clip it to 1 through s.
            strength *= 1.25F;
        }
        if (strength < MIN_STRENGTH) {
            return;
        }
        AscensionStage stage = AscensionState.getStage(player);
        double body = AwakeningAbilityMath.bodyScale(player);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB box = target.getBoundingBox();
        // where the look ray enters the target box, else the box point nearest to the eye
        double reach = eye.distanceTo(box.getCenter()) + box.getSize() + 2.0;
        Vec3 hit = box.clip(eye, eye.add(look.scale(reach)))
                .orElseGet(() -> new Vec3(
                        Mth.clamp(eye.x, box.minX, box.maxX),
                        Mth.clamp(eye.y, box.minY, box.maxY),
                        Mth.clamp(eye.z, box.minZ, box.maxZ)));
        Vec3 toHit = hit.subtract(eye);
        // When the eye sits inside or on the box the vector is near zero, so the look direction is
        // used.
        Vec3 direction = toHit.lengthSqr() > 1.0E-4 ? toHit.normalize() : look;
        AmplificationFx.awakeningPunch(player, hit, direction, strength, critical, stage, body);
        ServerLevel level = player.serverLevel();
        float s = Math.min(1.0f, strength);
        // Body 8 gives loudness 2. Bodies up to 2 stay at 1.
        float loud = (float) Math.max(1.0, Math.sqrt(body / 2.0)); // bigger bodies sound louder
        level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.MACE_SMASH_AIR, SoundSource.PLAYERS,
                (0.5f + 0.7f * s) * loud,
                1.35f - 0.35f * s - (float) Math.min(0.4, (body - 1.0) * 0.03));
        // s above 0.55 needs a charge of about 0.74 without a critical.
        if (s > 0.55f) {
            level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS,
                    (0.25f + 0.45f * s) * loud, 1.7f - 0.4f * s);
        }
        if (critical) {
            level.playSound(null, hit.x, hit.y, hit.z, SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 1.0f * loud, 0.6f);
        }
    }

}
