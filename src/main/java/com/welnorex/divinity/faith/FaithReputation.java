package com.welnorex.divinity.faith;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Faith as reputation: a believer's bond to a god adds to the major positive or negative
 * gossip he holds about that god's player, scaled by how strong the faith or the fear is.
 */
@EventBusSubscriber(modid = "divinity")
public final class FaithReputation {

    private FaithReputation() {}

    /** Extra praise: 0–25 across the curious band, 30–100 from believer up to devout. */
    public static int praise(float value) {
        // Worked points: at CURIOUS this gives 0, halfway to BELIEVER 13 (12.5 rounded), and at
        // BELIEVER it jumps to 30.
        if (value < FaithLevel.CURIOUS.threshold) return 0;
        if (value < FaithLevel.BELIEVER.threshold) {
            return Mth.clamp(Math.round((value - FaithLevel.CURIOUS.threshold) * 25.0F
                    / (FaithLevel.BELIEVER.threshold - FaithLevel.CURIOUS.threshold)), 0, 25);
        }
        // It reaches 100 at DEVOUT; anything above is clamped to 100.
        return Mth.clamp(30 + Math.round((value - FaithLevel.BELIEVER.threshold) * 70.0F
                / (FaithLevel.DEVOUT.threshold - FaithLevel.BELIEVER.threshold)), 30, 100);
    }

    /** Extra blame: 0–45 across the wary band, 100–275 across the afraid band, 275–500 below
     *  terrified. */
    public static int blame(float value) {
        // Exactly at WARY gives 0 too; blame starts just below it.
        if (value > FaithLevel.WARY.threshold) return 0;
        if (value > FaithLevel.AFRAID.threshold) {
            return Mth.clamp(Math.round((FaithLevel.WARY.threshold - value) * 45.0F
                    / (FaithLevel.WARY.threshold - FaithLevel.AFRAID.threshold)), 0, 45);
        }
        // At exactly AFRAID the first band is skipped, so blame jumps from about 45 to 100. This
        // band spans 100–275 without clamping.
        if (value > FaithLevel.TERRIFIED.threshold) {
            return 100 + Math.round((FaithLevel.AFRAID.threshold - value) * 175.0F
                    / (FaithLevel.AFRAID.threshold - FaithLevel.TERRIFIED.threshold));
        }
        // The divisor is TERRIFIED's distance to -100, so blame reaches 500 at a value of -100 and
        // is clamped below that.
        return Mth.clamp(275 + Math.round((FaithLevel.TERRIFIED.threshold - value) * 225.0F
                / (FaithLevel.TERRIFIED.threshold + 100.0F)), 275, 500);
    }

    /**
     * The extra gossip {@code owner} holds about {@code target} for the gossip {@code types}:
     * praise for major positive, minus blame for major negative. 0 when the owner is no
     * believer or has no bond with the target, or when the target is online but not a deity
     * or cloaked.
     */
    public static int extra(Entity owner, UUID target, Predicate<GossipType> types) {
        // Client-side entities and anything not a PathfinderMob believer add nothing.
        if (owner == null || target == null || owner.level().isClientSide()
                || !(owner instanceof PathfinderMob villain) || !Faith.believes(villain)) return 0;
        MinecraftServer server = owner.getServer();
        FaithData.Believer vi = server == null ? null : FaithData.get(server).believer(owner.getUUID());
        FaithData.Bond bond = vi == null ? null : vi.bonds.get(target);
        if (bond == null) return 0;   // no bond: vanilla gossip only
        // An online god who is no deity, or is cloaked, gets nothing.
        ServerPlayer god = server.getPlayerList().getPlayer(target);
        if (god != null && (!AscensionState.isDeity(god)
                || DivineAbilities.cloaked(god))) return 0;
        // Standing is the effective bond.
        float value = Faith.effective(bond, Faith.now(server));
        int extra = 0;
        // A predicate accepting both types gets praise minus blame.
        if (types.test(GossipType.MAJOR_POSITIVE)) extra += praise(value);
        if (types.test(GossipType.MAJOR_NEGATIVE)) extra -= blame(value);
        return extra;
    }

    /** A gossip container that knows the entity owning it. */
    public interface Owned {
        void divinity$own(Entity owner);
        Entity divinity$owner();
    }

    /** Tells each joining villager's or guard's gossip container who owns it. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // gossips returns null for anything but villagers and Guard Villagers guards, and only
        // containers implementing Owned are told.
        if (gossips(event.getEntity()) instanceof Owned owned) owned.divinity$own(event.getEntity());
    }

    /**
     * This is static, so one lookup result serves every guard for the rest of the JVM's life.
     */
    private static boolean guardTried;
    private static Method guardGossips;
    /** One door to a villager's gossip: vanilla's getter, or Guard Villagers' reflected one. */
    public static GossipContainer gossips(Entity e) {
        if (e instanceof Villager v) return v.getGossips();
        if (!FaithServants.isGuardVillagersGuard(e)) return null;
        // Reflect once (a miss is permanent); any failure disables the gossip, never crashes.
        if (!guardTried) {
            guardTried = true;
            // The method is looked up on the class of the first guard seen.
            try { guardGossips = e.getClass().getMethod("getGossips"); }
            catch (ReflectiveOperationException | RuntimeException gone) { guardGossips = null; }
        }
        // A failed invoke returns null for this call only; a failed lookup is never retried.
        try { return guardGossips == null ? null : (GossipContainer) guardGossips.invoke(e); }
        catch (ReflectiveOperationException | RuntimeException gone) { return null; }
    }

}
