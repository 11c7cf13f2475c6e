package com.welnorex.divinity.compat.mca;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/**
 * The only soft link to MCA in the Faith. Divinity reaches across the gap to
 * give a chapel a voice it can hear, and to read no more of MCA than the
 * answers it came for.
 *
 * <p>
 * Everything is reflective rather than compiled against. When a member is
 * missing the seam reports it and steps back, and the Faith goes on with the
 * vanilla sounds it already has.
 */
public final class McaFaithCompat {

    private static final String VILLAGER = "net.conczin.mca.entity.VillagerEntityMCA";

    /** Set once the reflective lookup has been attempted; {@code available} holds its outcome. */
    private static boolean tried;
    private static boolean available;

    private static Class<?> villagerClass;
    private static Method getNoSound;
    private static Method getYesSound;
    private static Method playCelebrateSound;
    private static Method isGuard;
    private static Method getResidency;
    private static Method getHomeVillage;
    private static Method villageId;
    private static Method villageName;
    private static Method villageCenter;
    // The brain and the chat line are reached reflectively too: if either goes
    // missing the Faith still answers with a voice, just not with their heart
    // or their words.
    private static Method getVillagerBrain;
    private static Method getMemoriesForPlayer;
    private static Method getHearts;
    private static Method modHearts;
    private static Method modifyMoodValue;
    private static Method sendChatMessage;

    public static final int OVERJOYED = 100;

    private McaFaithCompat() {
    }

    /**
     * Synchronized so the lookup runs once even if several threads ask first. Every later call
     * returns the cached outcome, and a failure is never retried.
     */
    private static synchronized boolean ready() {
        if (tried) {
            return available;
        }
        // Set before any lookup, so a lookup that throws still counts as tried and is not
        // attempted again.
        tried = true;
        try {
            villagerClass = Class.forName(VILLAGER);
            getNoSound = villagerClass.getMethod("getNoSound");
            getYesSound = villagerClass.getMethod("getNotifyTradeSound");
            playCelebrateSound = villagerClass.getMethod("playCelebrateSound");
            isGuard = villagerClass.getMethod("isGuard");
            getResidency = villagerClass.getMethod("getResidency");
            // Looked up on whatever class getResidency declares it returns, so only that one class
            // name needs to match.
            getHomeVillage = getResidency.getReturnType().getMethod("getHomeVillage");
            Class<?> village = Class.forName("net.conczin.mca.server.world.data.Village");
            villageId = village.getMethod("getId");
            villageName = village.getMethod("getName");
            villageCenter = village.getMethod("getCenter");
            // The optional threads: each caught on its own, so losing the heart
            // or the words still leaves the voice intact.
            try {
                getVillagerBrain = villagerClass.getMethod("getVillagerBrain");
                getMemoriesForPlayer = getVillagerBrain.getReturnType()
                        .getMethod("getMemoriesForPlayer", Player.class);
                Class<?> memories = getMemoriesForPlayer.getReturnType();
                getHearts = memories.getMethod("getHearts");
                modHearts = memories.getMethod("modHearts", int.class);
                // Mood is optional on its own: without it, hearts still work.
                try {
                    modifyMoodValue = getVillagerBrain.getReturnType()
                            .getMethod("modifyMoodValue", int.class);
                } catch (ReflectiveOperationException fallback) {
                    modifyMoodValue = null;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                getVillagerBrain = null;
            }
            // Without sendChatMessage, the villager simply holds their tongue.
            try {
                sendChatMessage = villagerClass.getMethod("sendChatMessage", Component.class, Entity.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                sendChatMessage = null;
            }
            // Reached even when the brain or chat lookups failed. Only the sounds, guard and
            // village lookups decide availability.
            available = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // A reflective miss or a missing signature (NoSuchMethodError) is
            // no reason to take the Faith down with MCA.
            available = false;
            // The warning appears only when MCA is loaded. Without MCA a miss is expected and
            // stays silent. ModList.get() is checked for null first.
            if (ModList.get() != null && ModList.get().isLoaded("mca")) {
                LogUtils.getLogger().warn(
                        "Divinity: MCA is here but its villagers could not be read for the Faith ({})",
                        e.toString());
            }
        }
        return available;
    }

    /** True if this villager wears a mind of MCA's. */
    public static boolean isMca(Entity entity) {
        // The Villager check runs first, so other mobs never trigger the lookup. ready() must come
        // before villagerClass, which stays null until then.
        return entity instanceof Villager && ready() && villagerClass.isInstance(entity);
    }

    /** Whether the villager has been given the work of keeping. False for any other mob. */
    public static boolean isGuard(Entity entity) {
        if (!isMca(entity)) return false;
        try {
            // A null result fails on unboxing, is caught, and reads as not a guard.
            return (boolean) isGuard.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /** The villager's own {@code yes}, or the plain one if they have none to give. */
    public static SoundEvent yes(Villager villager) {
        SoundEvent sound = voice(villager, getYesSound);
        return sound != null ? sound : SoundEvents.VILLAGER_YES;
    }

    /** The villager's own {@code no}, or the plain one if they have none to give. */
    public static SoundEvent no(Villager villager) {
        SoundEvent sound = voice(villager, getNoSound);
        return sound != null ? sound : SoundEvents.VILLAGER_NO;
    }

    /**
     * Plays the villager's own way of being glad about something.
     */
    public static void celebrate(Villager villager, float volume) {
        if (isMca(villager)) {
            try {
                // Both paths return here, so an MCA villager never also gets the vanilla sound.
                // Volume is not passed on.
                playCelebrateSound.invoke(villager);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // The neighbours get nothing rather than the wrong thing.
                return;
            }
        }
        // The pitch varies between 0.9 and 1.1.
        villager.level().playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL,
                volume, 0.9f + villager.getRandom().nextFloat() * 0.2f);
    }

    /**
     * One of the villager's own sounds, reflected. A villager MCA does not claim
     * yields null, as does a failure of reflection, so callers fall back to vanilla.
     */
    private static SoundEvent voice(Villager villager, Method sound) {
        if (!isMca(villager)) return null;
        try {
            return (SoundEvent) sound.invoke(villager);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The MCA village a villager calls home: its id, its name and its centre,
     * which may be null if it could not be read.
     */
    public record Village(int id, String name, Vec3i center) {
    }

    public static Optional<Village> village(Villager villager) {
        // The client side always gets empty. Only the server reads villages.
        if (!isMca(villager) || villager.level().isClientSide()) {
            return Optional.empty();
        }
        try {
            Object residency = getResidency.invoke(villager);
            Optional<?> home = (Optional<?>) getHomeVillage.invoke(residency);
            if (home.isEmpty()) return Optional.empty();
            Object village = home.get();
            // A null id fails on unboxing, and the whole village reads as empty. A null name
            // becomes "". A failed centre only leaves center null.
            int id = (int) villageId.invoke(village);
            String name = (String) villageName.invoke(village);
            Vec3i center = null;
            try {
                center = (Vec3i) villageCenter.invoke(village);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            return Optional.of(new Village(id, name == null ? "" : name, center));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A shape it knew is gone; a villager without a village is still a
            // villager.
            return Optional.empty();
        }
    }

    // ------------------------------------------------------------------
    // The voice of the Faith, from the villager's own mouth.
    // ------------------------------------------------------------------

    /**
     * Moves the villager's hearts toward this player: {@code step > 0} climbs
     * toward {@code bound}, {@code step < 0} falls toward {@code bound}, never
     * past it. Returns whether the hearts moved at all.
     */
    public static boolean love(Villager villager, Player player, int step, int bound) {
        if (step == 0 || !isMca(villager) || getVillagerBrain == null) {
            return false;
        }
        try {
            Object memories = getMemoriesForPlayer.invoke(
                    getVillagerBrain.invoke(villager), player);
            int hearts = (int) getHearts.invoke(memories);
            // For hearts 40, bound 50 and step 20, by is 10. For hearts 60 with the same bound and
            // step, by is -10. A step of -20 from hearts 5 toward bound 0 gives -5.
            int by = step > 0 ? Math.min(step, bound - hearts) : Math.max(step, bound - hearts);
            // When the hearts are already at or past the bound, nothing is changed. A positive
            // step never pulls the hearts down.
            if (step > 0 ? by <= 0 : by >= 0) return false;
            modHearts.invoke(memories, by);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return false;
    }

    /**
     * The full hand the Faith holds out to a villager: hearts toward this
     * player, and the mood moved. Nothing asked for means nothing touched.
     */
    public static void reward(Villager villager, Player player, int hearts, int mood) {
        // Unlike love, nothing here is clamped: hearts and mood are added as given.
        if ((hearts == 0 && mood == 0) || !isMca(villager) || getVillagerBrain == null) {
            return;
        }
        try {
            Object brain = getVillagerBrain.invoke(villager);
            if (hearts != 0) {
                // Hearts go first. If this throws, the mood is left untouched too.
                modHearts.invoke(getMemoriesForPlayer.invoke(brain, player), hearts);
            }
            // Without modifyMoodValue, only the mood is skipped and the hearts still land.
            if (mood != 0 && modifyMoodValue != null) {
                modifyMoodValue.invoke(brain, mood);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Puts words in the villager's mouth through MCA's own chat, addressed to
     * the given player. A false return means the line was never said, and it is
     * Divinity's to raise instead. Reflected like everything MCA shows us, so a
     * renamed method costs us the words rather than the mod.
     */
    public static boolean speak(Villager villager, Component line, Entity player) {
        // Returns false whenever MCA cannot carry the line, so the caller can say it another way.
        if (!isMca(villager) || sendChatMessage == null) return false;
        try {
            sendChatMessage.invoke(villager, line, player);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

}
