package com.welnorex.divinity.faith;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.compat.mca.McaFaithCompat;
import com.welnorex.divinity.network.FaithGesturePayload;
import com.welnorex.divinity.network.MiracleFxPayload;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Private audiences between a deity and a single villager: blessing, listening,
 * taking an offering and revealing oneself. Each act can be kept once a day per
 * god, and the record is stored on the villager.
 */
public final class FaithAudience {

    private FaithAudience() {}

    // Only a deity that is not cloaked speaks as a god.
    public static boolean speaksAsGod(ServerPlayer player) {
        // A null player never speaks as a god, so act returns at once for a null god.
        return player != null
                && AscensionState.isDeity(player)
                && !DivineAbilities.cloaked(player);
    }

    /**
     * The villager's standing towards the given god, as a tier name. Faith
     * levels without a tier of their own read as "indifferent" if the villager
     * knows the god and "stranger" otherwise. {@link #allows} reads this name.
     */
    public static String tier(Villager villager, ServerPlayer god) {
        float score = Faith.faith(villager, god.getUUID());
        return switch (FaithLevel.of(score)) {
            case DEVOUT -> "devout";
            case FERVENT -> "fervent";
            case BELIEVER -> "believer";
            case CURIOUS -> "curious";
            case WARY -> "wary";
            case AFRAID, TERRIFIED -> "afraid";
            // This covers every level without a case above.
            default -> Faith.knows(villager, god.getUUID()) ? "indifferent" : "stranger";
        };
    }

    // Offerings are only made by believers or by those who fear the god;
    // every other act is always allowed.
    static boolean allows(String act, String tier) {
        // Unknown act names pass here; act then marks them and does nothing else.
        if (!OFFERING.equals(act)) {
            return true;
        }
        return switch (tier) {
            // Curious, indifferent and stranger villagers refuse offerings.
            case "devout", "fervent", "believer", "wary", "afraid" -> true;
            default -> false;
        };
    }

    static final String TAG = "divinity_audience";

    public static final String BLESS = "bless";
    public static final String LISTEN = "listen";
    public static final String OFFERING = "offering";
    public static final String REVEAL = "reveal";

    // Compared against the squared distance between villager and god.
    static final double NEAR = 64.0D;

    // Hearts granted through MCA for each act.
    public static final int HEARTS_BLESS = 30;
    public static final int HEARTS_CALMED = 20;
    public static final int HEARTS_LISTEN = 20;
    public static final int HEARTS_OFFERING = 25;
    public static final int HEARTS_REVEAL = 40;
    public static final int HEARTS_FEAR = 20;

    /** Whether this god has already kept this act with the villager today. */
    public static boolean done(Villager villager, ServerPlayer god, String act) {
        CompoundTag all = villager.getPersistentData().getCompound(TAG);
        CompoundTag his = all.getCompound(god.getStringUUID());
        // The contains check is needed because getLong reads 0 for a missing key, so an act never
        // kept would otherwise count as kept on day 0.
        return his.contains(act) && his.getLong(act) == FaithPrayers.day((ServerLevel) villager.level());
    }

    /** Records the act as kept today; this happens before the act takes effect. */
    private static void mark(Villager villager, ServerPlayer god, String act) {
        // getCompound hands back a fresh empty tag when the key is missing, so both levels must be
        // put back or a first record would be lost.
        CompoundTag all = villager.getPersistentData().getCompound(TAG);
        CompoundTag his = all.getCompound(god.getStringUUID());
        his.putLong(act, FaithPrayers.day((ServerLevel) villager.level()));
        all.put(god.getStringUUID(), his);
        villager.getPersistentData().put(TAG, all);
    }

    // -------------------------------------------------------------- the needs

    /** Whether the villager currently has the named need. */
    public static boolean needs(Villager villager, ServerPlayer god, String need) {
        ServerLevel level = (ServerLevel) villager.level();
        return switch (need) {
            case "night" -> !level.isDay();
            // Babies never count as jobless.
            case "jobless" -> !villager.isBaby()
                    && villager.getVillagerData().getProfession() == VillagerProfession.NONE;
            case "harvest" -> villager.getVillagerData().getProfession() == VillagerProfession.FARMER;
            // Hostile mobs within 24 blocks across and 8 blocks up or down count.
            case "monsters" -> !level.getEntitiesOfClass(Mob.class,
                    villager.getBoundingBox().inflate(24, 8, 24),
                    e -> e instanceof Enemy && e.isAlive()).isEmpty();
            case "raid" -> {
                Raid raid = level.getRaidAt(villager.blockPosition());
                // A raid that exists but is not active does not count.
                yield raid != null && raid.isActive();
            }
            // For example, a villager with 20 max health is wounded below 14.
            case "wounded" -> villager.getHealth() < villager.getMaxHealth() * 0.7F;
            case "sick" -> villager.getActiveEffects().stream()
                    .map(MobEffectInstance::getEffect)
                    .anyMatch(e -> e.value().getCategory()
                            == MobEffectCategory.HARMFUL);
            case "rival" -> {
                FaithData.Believer b = FaithData.get(level.getServer()).believer(villager.getUUID());
                // Another god held at or above believer level counts as a rival.
                yield Faith.devotionElsewhere(b, god.getUUID(), Faith.now(level.getServer()))
                        >= FaithLevel.BELIEVER.threshold;
            }
            default -> false;
        };
    }

    // -------------------------------------------------------------------- act

    /**
     * Keeps an act with a villager, if the god may speak, is close enough, has
     * not kept it today and the villager's tier allows it.
     */
    public static void act(String act, Villager villager, ServerPlayer god) {
        if (!speaksAsGod(god)
                || !(villager.level() instanceof ServerLevel level)
                || god.level() != level
                || villager.distanceToSqr(god) > NEAR
                || done(villager, god, act)
                || !allows(act, tier(villager, god))) {
            return;
        }
        // Marking comes before any effect, so the day is spent even if a later step throws. An act
        // name the switch does not handle is still recorded under its own name.
        mark(villager, god, act);
        // Faith is read once, before any change, so every branch and the transfixed flag below
        // judge by the standing the villager had when the act began.
        float faith = Faith.faith(villager, god.getUUID());
        // wary or worse: the villager fears the god
        boolean transfixed = faith <= FaithLevel.WARY.threshold;

        switch (act) {
            case BLESS -> {
                // A believer is raised furthest, one above wary less far, and a
                // fearful one only a little.
                if (faith >= FaithLevel.BELIEVER.threshold) {
                    Faith.change(villager, god, 3, 85);
                } else if (faith > FaithLevel.WARY.threshold) {
                    Faith.change(villager, god, 4, 40);
                } else {
                    Faith.change(villager, god, 3, 0);
                }
                fx(level, MiracleFxPayload.BLESSED, villager, villager);
                level.playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.2F, 1.3F);
                level.playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 1.5F);
                PacketDistributor.sendToPlayersTrackingEntity(villager,
                        new FaithGesturePayload(villager.getId(),
                                1, 50), new CustomPacketPayload[0]);
                McaFaithCompat.celebrate(villager, 1.0F);
                // A fearful villager is calmed and gains fewer hearts than a blessed one.
                McaFaithCompat.reward(villager, god, transfixed ? HEARTS_CALMED : HEARTS_BLESS, McaFaithCompat.OVERJOYED);
            }
            case LISTEN -> {
                // Only a villager above wary gains faith from being heard.
                if (faith > FaithLevel.WARY.threshold) {
                    Faith.change(villager, god, 1, 85);
                }
                // Hearts are granted even when faith is unchanged.
                McaFaithCompat.reward(villager, god, HEARTS_LISTEN, 5);
            }
            case OFFERING -> {
                // Gifts fitting the villager's faith go to the god; faith itself
                // is unchanged.
                hand(villager, god, FaithBehaviour.gifts(villager, FaithLevel.of(faith)));
                McaFaithCompat.reward(villager, god, HEARTS_OFFERING, 0);
            }
            case REVEAL -> {
                // A fearful villager loses faith; one below curious is raised to
                // just under believer, the rest further.
                if (faith <= FaithLevel.WARY.threshold) {
                    // A fearful villager loses faith.
                    Faith.change(villager, god, -4, -100);
                } else if (faith < FaithLevel.CURIOUS.threshold) {
                    Faith.change(villager, god, 6, FaithLevel.BELIEVER.threshold - 0.5F);
                } else {
                    Faith.change(villager, god, 4, 70);
                }
                fx(level, MiracleFxPayload.REVEALED, god, god);
                Vec3 godPos = god.position();
                level.playSound(null, godPos.x, godPos.y, godPos.z,
                        SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                        1.6F, 0.6F);
                level.playSound(null, godPos.x, godPos.y, godPos.z,
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS,
                        1.4F, 0.8F);
                level.playSound(null, godPos.x, godPos.y, godPos.z,
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                        1.5F, 0.5F);
                // Villagers that fear the god make no gesture; believers make
                // the fuller one.
                if (!transfixed) {
                    boolean devout = faith >= FaithLevel.BELIEVER.threshold;
                    PacketDistributor.sendToPlayersTrackingEntity(villager,
                            new FaithGesturePayload(villager.getId(),
                                    devout ? 3 : 2, 70),
                            new CustomPacketPayload[0]);
                }
                // A fearful villager loses hearts instead of gaining them.
                McaFaithCompat.reward(villager, god,
                        transfixed ? -HEARTS_FEAR : HEARTS_REVEAL,
                        transfixed ? -10 : 10);
            }
            default -> { }
        }
    }

    private static void fx(ServerLevel level, int kind, Entity on, Entity follow) {
        // A null excluded player means everyone within 96 blocks receives the effect.
        PacketDistributor.sendToPlayersNear(level, null,
                on.getX(), on.getY(), on.getZ(), 96.0D,
                new MiracleFxPayload(kind, on.getX(), on.getY(), on.getZ(),
                        on.getBbHeight(), follow.getId()),
                new CustomPacketPayload[0]);
    }

    /** Gives the gifts to the god; whatever does not fit in the inventory is
     *  thrown from the villager towards the god. */
    static void hand(Villager villager, ServerPlayer god, List<ItemStack> gifts) {
        Vec3 chest = god.position().add(0.0D, 0.5D, 0.0D);
        for (ItemStack gift : gifts) {
            // The copy keeps the stacks in the gift list unchanged while add shrinks what it
            // takes.
            ItemStack given = gift.copy();
            // Only a leftover that add reports as not taken is thrown. An empty remainder is
            // skipped.
            if (!god.getInventory().add(given) && !given.isEmpty()) {
                BehaviorUtils.throwItem(villager, given, chest);
            }
        }
        // The pickup sound plays once per offering, even when the gift list is empty.
        god.level().playSound(null, god.getX(), god.getY(), god.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F, 1.4F);
    }
}
