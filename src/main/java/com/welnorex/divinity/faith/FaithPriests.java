package com.welnorex.divinity.faith;

import com.welnorex.divinity.compat.mca.McaFaithCompat;
import com.welnorex.divinity.network.FaithGesturePayload;
import com.welnorex.divinity.network.MiracleFxPayload;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Priest appointment: turning one of your devout cleric villagers into the priest of your
 * nearest statue. A priest is one bond flag plus one pointer to a statue.
 */
public final class FaithPriests {

    private FaithPriests() {}

    /** How far a statue reaches for its priest, in blocks. */
    public static final double LINK = 48.0;

    /**
     * The statue a priest belongs to. When his key no longer names one of the god's statues,
     * he is re-linked to the nearest free statue of that god — near the position his key
     * names, else near where he lives — and the new key is stored.
     */
    static StatueData.Statue linked(MinecraftServer server, UUID god, FaithData.Believer him,
                                    FaithData.Bond bond) {
        StatueData data = StatueData.get(server);
        // An empty key means no statue, so there is no lookup.
        StatueData.Statue pointed = bond.statue.isEmpty() ? null : data.all().get(bond.statue);
        // A key naming a statue of another owner, or one that is gone, falls through to
        // re-linking.
        if (pointed != null && god.equals(pointed.owner)) return pointed;
        // Statues already held by this god's other priests.
        Set<String> taken = new HashSet<>();
        // He is left out of this set, so the statue he already holds is never excluded from his
        // own search.
        for (FaithData.Believer other : FaithData.get(server).believers().values()) {
            FaithData.Bond e = other.bonds.get(god);
            if (other != him && e != null && e.priest && !e.statue.isEmpty()) taken.add(e.statue);
        }
        // Search near the position his key names, in the key's dimension when it has one.
        BlockPos near = pointed != null ? pointed.pos : at(bond.statue);
        // Only an '@' after the first character marks a dimension. A key starting with '@', or
        // with none, uses the dimension of his village.
        String dim = bond.statue.indexOf('@') > 0 ? bond.statue.substring(0, bond.statue.indexOf('@'))
                : dimension(him);
        // With no position from the key, this search is skipped and only the one near his home
        // runs.
        StatueData.Statue mine = near == null ? null : nearest(server, god, dim, near, taken);
        if (mine == null) {   // … else near where he lives.
            mine = nearest(server, god, dimension(him), BlockPos.of(him.pos), taken);
        }
        // Store the key of whatever he is linked to now.
        String key = mine == null ? "" : StatueData.key(mine.dimension, mine.pos);
        // Data is only marked dirty when the key really changed, so repeated reads don't force a
        // save each time.
        if (!key.equals(bond.statue)) { bond.statue = key; FaithData.get(server).setDirty(); }
        return mine;
    }

    /** The {@code x,y,z} after a key's {@code @}, or {@code null}. */
    private static BlockPos at(String key) {
        int at = key.indexOf('@');
        if (at < 0) return null;
        // For example, "dim@1,64,-3" gives (1, 64, -3).
        String[] c = key.substring(at + 1).split(",");
        try {
            // Exactly three integer parts are needed; anything else yields null rather than a
            // partial position.
            return c.length == 3 ? new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])) : null;
        } catch (NumberFormatException notAKey) {
            return null;
        }
    }

    /** The god's priest at this statue, or {@code null}. */
    public static UUID priestOf(MinecraftServer server, UUID god, StatueData.Statue statue) {
        String key = StatueData.key(statue.dimension, statue.pos);
        for (var e : FaithData.get(server).believers().entrySet()) {
            FaithData.Bond bond = e.getValue().bonds.get(god);
            if (bond == null || !bond.priest) continue;
            // Looking him up can re-link him and rewrite his stored key, so this query may change
            // saved data.
            StatueData.Statue his = linked(server, god, e.getValue(), bond);
            // Statues are compared by key, not by object identity; the first matching priest wins.
            if (his != null && key.equals(StatueData.key(his.dimension, his.pos))) return e.getKey();
        }
        return null;
    }

    /** The priest of this statue when he is loaded, alive, awake and within {@link #LINK} of it,
     *  else {@code null}. */
    static PathfinderMob priestAt(MinecraftServer server, ServerLevel level, StatueData.Statue statue) {
        UUID id = priestOf(server, statue.owner, statue);
        Entity e = id == null ? null : level.getEntity(id);
        // level.getEntity only finds him in this level, so a priest who is unloaded or in another
        // dimension counts as absent.
        if (!(e instanceof Villager v) || !v.isAlive()
                || v.isSleeping()
                || v.distanceToSqr(statue.pos.getX() + 0.5, statue.pos.getY(), statue.pos.getZ() + 0.5) > LINK * LINK) return null;
        return v;
    }

    /** Whether this is a villager of the Cleric profession, or of a modded profession whose id
     *  names a cleric or priest. */
    public static boolean cleric(Entity entity) {
        if (entity instanceof Villager villager) {
            var prof = villager.getVillagerData().getProfession();
            if (prof == VillagerProfession.CLERIC) return true;
            // Other mods name their own: a modded profession id containing "cleric" or "priest".
            var key = BuiltInRegistries.VILLAGER_PROFESSION.getKey(prof);
            // The check uses the id's path only, not its namespace. A profession with no registry
            // key matches nothing.
            String id = key == null ? "" : key.getPath();
            return id.contains("cleric") || id.contains("priest");
        }
        return false;
    }

    /** The outcome of an appointment; only {@code APPOINTED} succeeds. */
    public enum Result { APPOINTED, NOT_DEVOUT, NOT_A_CLERIC, NO_STATUE, NOT_A_VILLAGER, UNKNOWN }

    /**
     * Appoint: a devout cleric villager becomes priest of your statue nearest him. Whoever
     * already serves that statue, and any other priest of his village, is dismissed first.
     */
    public static Result appoint(ServerPlayer god, Entity villager) {
        MinecraftServer server = god.getServer();
        FaithData data = FaithData.get(server);
        FaithData.Believer him = data.believer(villager.getUUID());
        FaithData.Bond bond = him == null ? null : him.bonds.get(god.getUUID());
        // There is no believer record, or no bond with this god.
        if (bond == null) return Result.UNKNOWN;
        // Already a priest: nothing left to do.
        if (bond.priest) return Result.APPOINTED;
        // Guard jobs are refused even when the entity is a Villager.
        if (!(villager instanceof Villager)
                || FaithServants.isGuardJob(him.job)) return Result.NOT_A_VILLAGER;
        // The value is rounded first, so an effective bond half a point under the threshold still
        // counts as devout.
        if (Math.round(Faith.effective(bond, Faith.now(server))) < FaithLevel.DEVOUT.threshold) return Result.NOT_DEVOUT;
        if (!cleric(villager)) return Result.NOT_A_CLERIC;
        // A priest needs one of your statues near him.
        StatueData.Statue nearest = nearest(server, god.getUUID(),
                villager.level().dimension().location().toString(), villager.blockPosition(), null);
        if (nearest == null) return Result.NO_STATUE;
        // One priest per statue and per village: the others are dismissed.
        UUID outgoing = priestOf(server, god.getUUID(), nearest);
        for (var e : data.believers().entrySet()) {
            FaithData.Bond other = e.getValue().bonds.get(god.getUUID());
            if (other == null || !other.priest || e.getKey().equals(villager.getUUID())) continue;
            if (e.getKey().equals(outgoing)
                    || (!him.village.isEmpty() && him.village.equals(e.getValue().village))) dismiss(god, e.getKey());
        }
        // These fields are set only after the dismissals, so the loop above never sees him as a
        // priest.
        bond.priest = true;
        bond.statue = StatueData.key(nearest.dimension, nearest.pos);
        // Not yet preached; the bond restarts at full strength.
        bond.preached = -1;
        bond.value = 100;
        bond.stamp = Faith.now(server);
        data.setDirty();
        return Result.APPOINTED;
    }

    /** A sneaking, empty-handed tap by a god on one of his believers: dismisses a priest, or
     *  appoints a devout cleric. Returns whether the tap was used. */
    public static boolean touch(ServerPlayer god, Villager villager) {
        // Returning false leaves the tap unconsumed, so other interaction handling still sees it.
        if (!god.isShiftKeyDown() || !god.getMainHandItem().isEmpty()
                || god.isSpectator() || villager.isBaby() || !FaithAudience.speaksAsGod(god)
                || !(villager.level() instanceof ServerLevel level)) return false;
        MinecraftServer server = god.getServer();
        FaithData.Believer him = FaithData.get(server).believer(villager.getUUID());
        FaithData.Bond bond = him == null ? null : him.bonds.get(god.getUUID());
        if (bond == null) return false;   // not one of your believers

        if (bond.priest) {                // a tap unmakes
            dismiss(god, villager.getUUID());
            level.sendParticles(ParticleTypes.WAX_OFF,
                    villager.getX(), villager.getY() + villager.getBbHeight() + 0.3, villager.getZ(),
                    10, 0.3, 0.2, 0.3, 0.0);
            level.playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_BREAK,
                    SoundSource.PLAYERS, 0.8f, 0.6f);
            return true;
        }

        // Only a devout cleric is called.
        if (!cleric(villager) || Math.round(Faith.effective(bond, Faith.now(server))) < FaithLevel.DEVOUT.threshold) return false;
        // Appoint can still refuse here, for a guard job or no statue of this god within LINK.
        Result result = appoint(god, villager);
        // A refusal still consumes the tap.
        if (result != Result.APPOINTED) {
            // He shakes his head and says no.
            villager.setUnhappyCounter(40);
            villager.playSound(McaFaithCompat.no(villager),
                    1f, villager.getVoicePitch());
            return true;
        }
        // Everyone within 96 blocks sees the effect, not only the god.
        PacketDistributor.sendToPlayersNear(level, null, villager.getX(), villager.getY(),
                villager.getZ(), 96,
                new MiracleFxPayload(MiracleFxPayload.BLESSED, villager.getX(), villager.getY(), villager.getZ(),
                        villager.getBbHeight(), villager.getId()));
        // The blessing gesture on him too.
        PacketDistributor.sendToPlayersTrackingEntity(villager,
                new FaithGesturePayload(villager.getId(), 2, 60));
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1f, 1.2f);
        level.playSound(null, villager.getX(), villager.getY(), villager.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2f, 1f);
        McaFaithCompat.celebrate(villager, 1f);
        return true;
    }

    /**
     * Unmake him: the bond stays, restarted at full strength, but he is no longer a priest
     * and no longer linked to a statue.
     */
    public static boolean dismiss(ServerPlayer god, UUID villager) {
        MinecraftServer server = god.getServer();
        FaithData data = FaithData.get(server);
        FaithData.Believer him = data.believer(villager);
        FaithData.Bond bond = him == null ? null : him.bonds.get(god.getUUID());
        // Returns false and changes nothing unless he is this god's priest.
        if (bond == null || !bond.priest) return false;
        bond.priest = false;
        bond.statue = "";
        // As in appoint, the bond restarts at 100 with a fresh stamp.
        bond.value = 100;
        bond.stamp = Faith.now(server);
        data.setDirty();
        return true;
    }

    /** The nearest statue of {@code god} in {@code dim} within {@link #LINK} of {@code from},
     *  or {@code null}. {@code exclude} holds the keys of statues that may not be chosen. */
    private static StatueData.Statue nearest(MinecraftServer server, UUID god, String dim,
                                             BlockPos from, Set<String> exclude) {
        StatueData.Statue best = null;
        // Starting at LINK² rules out anything farther than 48 blocks. Exactly 48 still counts.
        double bd = LINK * LINK;
        for (StatueData.Statue s : StatueData.get(server).of(god)) {
            if (!s.dimension.equals(dim)) continue;   // other dimensions don't count
            // A null exclude set excludes nothing.
            if (exclude != null && exclude.contains(StatueData.key(s.dimension, s.pos))) continue;
            double d = s.pos.distSqr(from);
            // With <=, an equally distant statue later in iteration replaces an earlier one.
            if (d <= bd) { bd = d; best = s; }
        }
        return best;
    }

    /**
     * The dimension a believer lives in: his village key up to its {@code $}, {@code @} or
     * {@code #} separator (tried in that order), or the overworld when it has none.
     */
    static String dimension(FaithData.Believer him) {
        String key = him.village;
        // The separators are tried in list order, not by position: "a@b$c" yields "a@b".
        for (char c : new char[]{'$', '@', '#'}) {
            int i = key.indexOf(c);
            // A separator at index 0 is ignored and the next one is tried.
            if (i > 0) {
                return key.substring(0, i);
            }
        }
        // This also covers an empty village key.
        return "minecraft:overworld";
    }
}
