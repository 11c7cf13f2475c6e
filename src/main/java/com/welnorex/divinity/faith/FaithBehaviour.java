package com.welnorex.divinity.faith;

import com.welnorex.divinity.compat.mca.McaFaithCompat;
import com.welnorex.divinity.network.FaithGesturePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps;
import net.neoforged.neoforge.registries.datamaps.builtin.RaidHeroGift;

import org.jetbrains.annotations.Nullable;

public final class FaithBehaviour {
    private FaithBehaviour() {}

    /**
     * These are the line counts per speech kind. say picks divinity.faith.say.<kind>.<n> with n
     * from 1 to the count. A count above the entries in the language file yields untranslated
     * keys.
     */
    private static final Map<String, Integer> LINES = Map.ofEntries(
            Map.entry("curious", 6), Map.entry("wary", 6), Map.entry("believer", 6),
            Map.entry("fervent", 6), Map.entry("devout", 6), Map.entry("afraid", 6),
            Map.entry("terrified", 6), Map.entry("whisper", 3), Map.entry("offer", 6),
            Map.entry("refuse", 3), Map.entry("cured", 2), Map.entry("murder", 3),
            Map.entry("dispute_faith", 3), Map.entry("dispute_fear", 3),
            Map.entry("rival", 3), Map.entry("rival_reply", 3), Map.entry("theft", 4));

    private record Bow(Player god, long start, long end) {}

    /**
     * Weak keys let entries vanish once a villager is no longer referenced. Nothing else removes
     * gifts that were never given.
     */
    private static final Map<Villager, Bow> BOWS = new WeakHashMap<>();
    private static final Map<Villager, List<ItemStack>> GIFTS = new WeakHashMap<>();
    /** Custom-data flag marking a gift shown in a villager's hand. */
    private static final String OFFERING_MARK = "divinity_offering";
    /**
     * Keyed by the god's UUID for speech aimed at a god, or by a quarrel area key. Entries are
     * only removed by clear.
     */
    private static final Map<UUID, Long> SPOKEN = new HashMap<>();

    /**
     * These gesture codes are sent as they are in FaithGesturePayload.
     */
    public static final int BOW = 1;
    public static final int KNEEL = 2;
    public static final int PROSTRATE = 3;

    static void tick(Villager villager, ServerLevel level) {
        if (FaithPrayers.tick(villager, level)) { BOWS.remove(villager); return; } // praying takes over
        Bow bow = BOWS.get(villager);
        long tick = level.getGameTime();
        if (bow != null) {
            // A bow ends when it runs out, the god is removed, the villager sleeps, or the god is
            // no longer recognised.
            if (tick > bow.end() || bow.god().isRemoved() || villager.isSleeping() || !Faith.recognised(bow.god()))
                BOWS.remove(villager);
            else
                holdBow(villager, bow, tick);
        }

        // Adding the entity id spreads villagers over different ticks, so they do not all do the
        // work below on the same tick. Since 200 and 1000 are multiples of 10, those checks only
        // pass on ticks that already got past the %10 check.
        int phase = villager.tickCount + villager.getId();
        if (phase % 10 != 0) return;
        MinecraftServer server = level.getServer();
        FaithData data = FaithData.get(server);
        FaithData.Believer believer = data.believer(villager.getUUID());
        // Only villagers with at least one bond who still believe go on.
        if (believer == null || believer.bonds.isEmpty() || !Faith.believes(villager)) return;

        long now = Faith.now(server);
        // A shown gift whose offering is gone is put away.
        if (offeringShown(villager.getMainHandItem()) && !GIFTS.containsKey(villager)) stopCarrying(villager);
        // MCA villagers' hearts follow their faith.
        if (phase % 1000 == 0 && McaFaithCompat.isMca(villager)) love(villager, believer, server, now);
        // Now and then: refresh the believer's location and talk faith with a neighbour.
        if (phase % 200 == 0) {
            if (Faith.locate(believer, villager)) data.setDirty();
            if (!villager.isSleeping()) talk(villager, believer, data, now);
        }
        // Sleeping or trading villagers do not worship; a shown gift is put away.
        if (villager.isSleeping() || villager.isTrading()) { stopCarrying(villager); return; }
        ServerPlayer nearest = null;
        FaithData.Bond nearestBond = null;
        double best = 24 * 24; // nobody reacts to a god out of shouting distance
        for (Map.Entry<UUID, FaithData.Bond> e : believer.bonds.entrySet()) {
            ServerPlayer god = server.getPlayerList().getPlayer(e.getKey());
            if (god == null || god.level() != level || !Faith.recognised(god)) continue;
            double d = god.distanceToSqr(villager);
            if (d < best) { best = d; nearest = god; nearestBond = e.getValue(); }
        }
        if (nearest == null) { stopCarrying(villager); return; } // no god of theirs nearby
        // best holds a squared distance, so the root gives blocks. All range checks in act are in
        // blocks.
        act(villager, nearest, nearestBond, data, now, Math.sqrt(best));
    }

    private static void act(Villager villager, ServerPlayer god, FaithData.Bond bond,
                            FaithData data, long now, double distance) {
        FaithLevel level = FaithLevel.of(Faith.effective(bond, now));
        boolean sees = distance <= 16 && villager.hasLineOfSight(god);
        // Aversion and indifference do not carry gifts: the hand is put away.
        if (!level.worships()) stopCarrying(villager);

        switch (level) {
            case TERRIFIED -> {
                if (distance <= 16) {
                    flee(villager, god, 0.8f);
                    // A terrified villager that sees the god whispers about one time in six.
                    if (sees && villager.getRandom().nextInt(6) == 0) say(villager, god, "whisper", level, false);
                }
            }
            case AFRAID -> {
                if (distance <= 10) flee(villager, god, 0.7f);
                else if (sees) lookAt(villager, god);
            }
            case WARY -> {
                if (distance <= 5) flee(villager, god, 0.55f);
                else if (sees && distance <= 12) lookAt(villager, god);
            }
            case INDIFFERENT -> { } // passes by like the rest of the street
            case CURIOUS -> {
                // keeps an eye on the stranger even while working
                if (sees && distance <= 10 && villager.getRandom().nextInt(5) < 2) lookAt(villager, god);
            }
            default -> { // BELIEVER and above
                // Panic outranks worship.
                if (panicking(villager)) { stopCarrying(villager); return; }
                // An offering that is due takes precedence over bowing.
                if (offering(villager, god, bond, level, data, now, distance, sees)) return;
                // Reached when no offering is due or it cannot be pursued, so any shown gift is
                // put away.
                stopCarrying(villager);
                // Believers close by bow now and then; otherwise they watch the god.
                if (sees && distance <= 6 && !BOWS.containsKey(villager) && !FaithPrayers.praying(villager)
                        && Faith.ready(villager, Faith.CD_BOW, 1200)) {
                    bow(villager, god, level);
                } else if (sees && distance <= 14 && villager.getRandom().nextInt(5) < 3) {
                    lookAt(villager, god);
                }
                // Fervent believers follow the god by day, as long as they stay near home.
                if (level.atLeast(FaithLevel.FERVENT) && distance > 6 && distance <= 16
                        && villager.level().isDay() && staysHome(villager) && Faith.ready(villager, Faith.CD_FOLLOW, 40))
                    villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                            new WalkTarget(god, 0.5f, 3));
            }
        }
    }

    /** Lets an MCA villager's heart towards each nearby god follow its faith. */
    static void love(Villager villager, FaithData.Believer believer, MinecraftServer server, long now) {
        for (Map.Entry<UUID, FaithData.Bond> e : believer.bonds.entrySet()) {
            ServerPlayer god = server.getPlayerList().getPlayer(e.getKey());
            if (god == null || god.level() != villager.level() || !Faith.recognised(god)) continue;
            int[] rule = loveRule(FaithLevel.of(Faith.effective(e.getValue(), now)));
            McaFaithCompat.love(villager, god, rule[0], rule[1]);
        }
    }

    /** The MCA heart rule for each faith level, as passed to McaFaithCompat.love. */
    public static int[] loveRule(FaithLevel level) {
        // Every call returns a new array. Any level not listed, INDIFFERENT among them, gets {0,
        // 0}.
        return switch (level) {
            case TERRIFIED -> new int[]{-3, -100};
            case AFRAID -> new int[]{-2, -50};
            case WARY -> new int[]{-1, -10};
            case CURIOUS -> new int[]{1, 20};
            case BELIEVER -> new int[]{1, 60};
            case FERVENT -> new int[]{2, 120};
            case DEVOUT -> new int[]{3, 200};
            default -> new int[]{0, 0};
        };
    }

    private static boolean panicking(Villager villager) {
        return villager.getBrain().isActive(Activity.PANIC);
    }

    /** Whether the villager is within 48 blocks of its meeting point, else of its home; true if
     *  neither is known in this dimension. */
    private static boolean staysHome(Villager villager) {
        Brain<?> brain = villager.getBrain();
        // The meeting point is checked first. The first anchor found in this dimension decides;
        // the home is only used when the meeting point is unset or elsewhere. 48 * 48 is 2304.
        for (MemoryModuleType<GlobalPos> type : List.of(MemoryModuleType.MEETING_POINT, MemoryModuleType.HOME)) {
            if (!brain.hasMemoryValue(type)) continue;
            GlobalPos anchor = brain.getMemory(type).orElse(null);
            if (anchor == null || anchor.dimension() != villager.level().dimension()) continue;
            return anchor.pos().distSqr(villager.blockPosition()) < 48 * 48;
        }
        return true; // without a home there is nothing to step outside of
    }

    private static void lookAt(Villager villager, Player god) {
        villager.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(god, true));
    }

    /** Only writes the walk memory when the current one does not already lead away from the god,
     *  so the villager keeps running instead of jittering between two targets. */
    static void flee(Villager villager, Player god, float speed) {
        Brain<?> brain = villager.getBrain();
        WalkTarget current = brain.hasMemoryValue(MemoryModuleType.WALK_TARGET)
                ? brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null) : null;
        if (current != null) {
            Vec3 to = current.getTarget().currentPosition();
            // The current walk is kept only if its target lies more than 3 blocks farther from the
            // god than the villager does (9 is 3 squared). It must also still be over 1.5 blocks
            // away (2.25 is 1.5 squared). A target that is nearly reached counts as used up, and a
            // new one is picked.
            if (god.distanceToSqr(to) > god.distanceToSqr(villager) + 9 && to.distanceToSqr(villager.position()) > 2.25) return;
        }
        // Try a shorter reach if the long one finds nothing away from the god.
        for (int[] reach : new int[][]{{12, 6}, {6, 3}}) {
            Vec3 away = DefaultRandomPos.getPosAway(villager, reach[0], reach[1], god.position());
            // Spots that are not farther from the god than the villager already is are rejected.
            if (away == null || god.distanceToSqr(away) <= god.distanceToSqr(villager)) continue;
            villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(away, speed, 1));
            // Any look target is dropped so the villager does not keep facing the god it runs
            // from.
            villager.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            return;
        }
    }

    /** How long a gesture holds, in ticks. */
    public static int gestureTicks(int gesture) {
        return switch (gesture) {
            case KNEEL -> 60;
            case PROSTRATE -> 80;
            default -> 40;
        };
    }

    /** Starts a bow, kneel or prostration toward the god, by faith level, and tells tracking clients. */
    private static void bow(Villager villager, ServerPlayer god, FaithLevel level) {
        int gesture = level == FaithLevel.DEVOUT ? PROSTRATE : level == FaithLevel.FERVENT ? KNEEL : BOW;
        long tick = villager.level().getGameTime();
        // The bow is held through tick end, because it only ends once tick > end. For example, a
        // kneel starting at tick 1000 is held through tick 1060. Clients get the same duration.
        BOWS.put(villager, new Bow(god, tick, tick + gestureTicks(gesture)));
        PacketDistributor.sendToPlayersTrackingEntity(villager,
                new FaithGesturePayload(villager.getId(), gesture, gestureTicks(gesture)));
        if (level == FaithLevel.DEVOUT) McaFaithCompat.celebrate(villager, 0.7f);
    }

    private static void holdBow(Villager villager, Bow bow, long tick) {
        // The walk is stopped every held tick, so no other behaviour moves the villager mid-bow.
        villager.getNavigation().stop();
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Turn the body toward the god.
        Vec3 toGod = bow.god().position().subtract(villager.position());
        // When the god stands almost on top of the villager, the direction is too short to turn
        // by.
        if (toGod.horizontalDistanceSqr() > 1.0e-4) {
            // atan2 gives the angle from +X. Subtracting 90 turns it into Minecraft yaw, where 0
            // faces +Z. A god straight to the +Z side gives atan2(1, 0) = 90 degrees, so the yaw
            // is 0.
            float yaw = (float) (Mth.atan2(toGod.z, toGod.x) * (180f / Math.PI)) - 90f;
            villager.setYRot(yaw);
            villager.setYBodyRot(yaw);
            villager.setYHeadRot(yaw);
        }
        // Look at the god first, then at the ground in front of the villager.
        Vec3 look;
        // For the first 10 ticks the villager looks at the god's eyes. After that it looks at the
        // ground 0.8 blocks ahead toward the god.
        if (tick - bow.start() < 10) {
            look = bow.god().getEyePosition();
        } else {
            Vec3 to = bow.god().position().subtract(villager.position());
            Vec3 flat = new Vec3(to.x, 0, to.z);
            // If the god is straight above or below, the villager keeps its current facing.
            Vec3 dir = flat.lengthSqr() < 1.0e-4 ? villager.getLookAngle() : flat.normalize();
            look = villager.position().add(dir.scale(0.8));
        }
        villager.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(look));
        villager.getLookControl().setLookAt(look);
    }

    static long offeringInterval(FaithLevel level) {
        // Ticks between offerings: the more devout, the more often.
        return switch (level) {
            case DEVOUT -> 4_800;
            case FERVENT -> 12_000;
            default -> 24_000;
        };
    }

    /**
     * Brings or hands over an offering when one is due; true if the villager is busy with it.
     */
    private static boolean offering(Villager villager, ServerPlayer god, FaithData.Bond bond,
                                    FaithLevel level, FaithData data, long now, double distance, boolean sees) {
        // The offering is not due only while all three hold: it has been given before (0 means
        // never), fewer than the interval's ticks have passed, and the clock has not gone back. A
        // fervent believer that gave at tick 1000 gives again from tick 13000. If now is before
        // offered, it is due at once.
        if (bond.offered != 0L && now - bond.offered < offeringInterval(level) && now >= bond.offered)
            return false;
        if (!sees || distance > 16) return false;
        // Within 3.5 blocks the gift is handed over. Farther out it is carried toward the god.
        if (distance > 3.5) {
            // Too far: carry the gift toward the god, unless that leads away from home.
            if (!staysHome(villager)) return false;
            carry(villager, level);
            villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(god, 0.55f, 2));
            lookAt(villager, god);
            return true;
        }
        give(villager, god, level);
        // The offering is stamped and the data marked dirty, so the interval holds across saves.
        bond.offered = now;
        data.setDirty();
        return true;
    }

    static void give(Villager villager, ServerPlayer god, FaithLevel level) {
        ServerLevel world = (ServerLevel) villager.level();
        // The carried list is taken out before stopCarrying. Then the hand is cleared, and the
        // tick check for a shown gift without an offering has nothing left to find. The god
        // receives exactly the gifts that were shown.
        List<ItemStack> gifts = GIFTS.remove(villager);
        if (gifts == null) gifts = gifts(villager, level); // nothing was carried
        stopCarrying(villager);
        FaithAudience.hand(villager, god, gifts);
        villager.playSound(McaFaithCompat.yes(villager), 1.0f, villager.getVoicePitch());
        say(villager, god, "offer", level, false);
    }

    /** Shows the first gift, flagged, in the villager's empty main hand while it walks to the god. */
    static void carry(Villager villager, FaithLevel level) {
        // The gifts are rolled once and kept until given, so the item shown matches the item
        // handed over.
        List<ItemStack> gifts = GIFTS.computeIfAbsent(villager, v -> gifts(v, level));
        if (gifts.isEmpty() || offeringShown(villager.getMainHandItem())) return;
        if (!villager.getMainHandItem().isEmpty()) return; // the tool in the hand stays
        // A copy is flagged, so the listed gift that is handed over carries no mark.
        ItemStack shown = gifts.get(0).copy();
        // This mark is all that offeringShown and stopCarrying test. Because of it, a tool the
        // villager already held is never cleared.
        CustomData.update(DataComponents.CUSTOM_DATA, shown, tag -> tag.putBoolean(OFFERING_MARK, true));
        villager.setItemSlot(EquipmentSlot.MAINHAND, shown);
        // The shown gift never drops.
        villager.setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    /** Removes a shown gift from the villager's hand. */
    static void stopCarrying(Villager villager) {
        // Only flagged stacks are removed. Anything else in the hand is left as it is.
        if (!offeringShown(villager.getMainHandItem())) return;
        villager.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    public static boolean offeringShown(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBoolean(OFFERING_MARK);
    }

    /** The gifts a villager offers: a flower from children, else its profession's hero gift loot,
     *  with a simple fallback. */
    static List<ItemStack> gifts(Villager villager, FaithLevel level) {
        List<ItemStack> gifts = new ArrayList<>();
        if (villager.isBaby()) {
            ItemStack[] flowers = {new ItemStack(Items.POPPY), new ItemStack(Items.DANDELION), new ItemStack(Items.CORNFLOWER)};
            gifts.add(flowers[villager.getRandom().nextInt(flowers.length)]);
            return gifts;
        }
        ServerLevel world = (ServerLevel) villager.level();
        // This is the profession's raid hero gift entry. It is null when the profession has none.
        RaidHeroGift gift = BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(villager.getVillagerData().getProfession())
                .getData(NeoForgeDataMaps.RAID_HERO_GIFTS);
        if (gift != null) {
            LootTable table = world.getServer().reloadableRegistries().getLootTable(gift.lootTable());
            LootParams params = new LootParams.Builder(world)
                    .withParameter(LootContextParams.ORIGIN, villager.position())
                    .withParameter(LootContextParams.THIS_ENTITY, villager)
                    .create(LootContextParamSets.GIFT);
            gifts.addAll(table.getRandomItems(params));
        }
        if (gifts.isEmpty()) {
            // No gift table or no loot: a simple gift instead.
            ItemStack[] simple = {new ItemStack(Items.BREAD, 2), new ItemStack(Items.APPLE, 2),
                    new ItemStack(Items.POPPY), new ItemStack(Items.COOKIE, 3)};
            gifts.add(simple[villager.getRandom().nextInt(simple.length)]);
        }
        // Devout givers sometimes add coin to the offering.
        if (level == FaithLevel.DEVOUT && villager.getRandom().nextBoolean())
            gifts.add(new ItemStack(Items.EMERALD, 1 + villager.getRandom().nextInt(3)));
        return gifts;
    }

    // --- speech ---

    static void firstSight(Villager villager, ServerPlayer god, FaithLevel level) {
        lookAt(villager, god);
        if (level.atLeast(FaithLevel.CURIOUS)) say(villager, god, "curious", level, false);
        else if (level.fears()) say(villager, god, "wary", level, false);
    }

    /** Greets the god with a line for the faith level; indifferent and curious villagers say nothing. */
    static void greet(Villager villager, ServerPlayer god, FaithLevel level) {
        String kind = switch (level) {
            case DEVOUT -> "devout";
            case FERVENT -> "fervent";
            case BELIEVER -> "believer";
            case WARY -> "wary";
            case AFRAID -> "afraid";
            case TERRIFIED -> "terrified";
            default -> null;
        };
        if (kind != null) say(villager, god, kind, level, false);
    }

    /**
     * The god's UUID is the crowd key, so lines aimed at one god share a cooldown.
     */
    static boolean say(Villager villager, ServerPlayer god, String kind, FaithLevel level, boolean urgent) {
        return say(villager, god.getDisplayName(), god.getUUID(), kind, urgent);
    }

    /**
     * Says a line to every player within 24 blocks, through MCA where it can, else as vanilla chat.
     *
     * [crowd], when non-null, keys a short shared cooldown so the same group is not spammed.
     * Private speech passes null.
     */
    static boolean say(Villager villager, Component god, @Nullable UUID crowd, String kind, boolean urgent) {
        // Returns false when nothing was said. Callers only let a reply follow a true.
        if (!(villager.level() instanceof ServerLevel world) || !Faith.speaks(villager)) return false;
        long tick = world.getGameTime();
        Long last = crowd == null ? null : SPOKEN.get(crowd);
        // The crowd cooldown is 20 ticks for urgent lines and 160 otherwise. If the clock went
        // back (tick before last), the cooldown is ignored.
        if (last != null && tick >= last && tick - last < (urgent ? 20 : 160)) return false;
        if (!Faith.ready(villager, Faith.CD_SPEAK, urgent ? 100 : 1200)) return false;
        // The crowd is stamped only after both checks pass, so a line that was not said does not
        // use up the group's cooldown.
        if (crowd != null) SPOKEN.put(crowd, tick);
        // n runs from 1 to the kind's line count. For example, "whisper" gives 1 to 3. An unknown
        // kind only ever uses line 1.
        int n = 1 + villager.getRandom().nextInt(LINES.getOrDefault(kind, 1));
        Component line = Component.translatable("divinity.faith.say." + kind + "." + n,
                Component.literal(god.getString()));
        for (ServerPlayer player : world.players()) {
            // Within 24 blocks. When MCA does not deliver the line, vanilla chat does.
            if (player.distanceToSqr(villager) <= 24 * 24
                    && !McaFaithCompat.speak(villager, line, player))
                // %1$s: <name> %2$s: message
                player.sendSystemMessage(Component.translatable("chat.type.text", villager.getDisplayName(), line));
        }
        return true;
    }

    // --- talk between believers ---

    private static void talk(Villager villager, FaithData.Believer believer, FaithData data, long now) {
        // Only believing, awake villagers within 4 blocks are picked, at random.
        List<Villager> near = villager.level().getEntitiesOfClass(Villager.class,
                villager.getBoundingBox().inflate(4),
                v -> v != villager && Faith.believes(v) && !v.isSleeping());
        if (near.isEmpty()) return;
        Villager other = near.get(villager.getRandom().nextInt(near.size()));
        converse(villager, other, data, now);
    }

    /** The god this believer serves most: the strongest of theirs above fervency, else nobody. */
    static UUID patron(FaithData.Believer believer, long now) {
        if (believer == null) return null;
        UUID best = null;
        // Starting at the fervent threshold means only bonds at or above it can be patron. With
        // >=, a tie goes to the later entry in iteration order.
        float faith = FaithLevel.FERVENT.threshold;
        for (Map.Entry<UUID, FaithData.Bond> e : believer.bonds.entrySet()) {
            float v = Faith.effective(e.getValue(), now);
            if (v >= faith) { faith = v; best = e.getKey(); }
        }
        return best;
    }

    /** One believer talks faith with another: a rivalry, a dispute, or faith rubbing off. */
    public static void converse(Villager a, Villager b, FaithData data, long now) {
        FaithData.Believer ab = data.believer(a.getUUID());
        if (ab == null || ab.bonds.isEmpty()) return;
        FaithData.Believer bb = data.believer(b.getUUID());
        UUID ga = patron(ab, now), gb = patron(bb, now);
        // Different patrons: a rivalry.
        if (ga != null && gb != null && !ga.equals(gb)) {
            rivalry(a, b, ga, gb, data, now);
            return;
        }
        // The loop runs over a copy, so changes to the bond map while looping cannot disturb the
        // iteration.
        for (Map.Entry<UUID, FaithData.Bond> e : new ArrayList<>(ab.bonds.entrySet())) {
            UUID god = e.getKey();
            float va = Faith.effective(e.getValue(), now);
            // Only feelings at believer strength, whether positive or negative, are passed on.
            if (Math.abs(va) < FaithLevel.BELIEVER.threshold) continue;
            FaithData.Bond other = bb == null ? null : bb.bonds.get(god);
            float vb = other == null ? 0 : Faith.effective(other, now);
            // A dispute needs the listener to feel the opposite way at believer strength too.
            // Weaker opposing feelings are neither disputed nor pulled over.
            if (vb != 0 && Math.signum(vb) != Math.signum(va) && Math.abs(vb) >= FaithLevel.BELIEVER.threshold) {
                dispute(a, b, god, va, vb, data);
                return;
            }
            // Otherwise faith rubs off: the listener drifts toward half the speaker's feeling,
            // capped at 45.
            float target = Math.copySign(Math.min(45, Math.abs(va) * 0.5f), va);
            // The listener is only ever pushed further in the speaker's direction, in steps of 3.
            // A listener who is neutral or agrees but is weaker moves; one who already feels at
            // least the target is left alone.
            if ((vb == 0 || Math.signum(vb) == Math.signum(va)) && Math.abs(vb) < Math.abs(target))
                Faith.change(b, god, Math.copySign(3, va), target);
        }
    }

    /** Two villagers feel opposite ways about a god: the stronger feeling sways both. */
    private static void dispute(Villager a, Villager b, UUID god, float va, float vb, FaithData data) {
        quarrel(a, b);
        // The first line is rationed per area; the reply only follows if it was said.
        Component name = Component.literal(data.name(god));
        if (say(a, name, quarrelKey(a), va > 0 ? "dispute_faith" : "dispute_fear", true))
            say(b, name, null, vb > 0 ? "dispute_faith" : "dispute_fear", true);
        // The stronger feeling wins.
        if (Math.abs(va) >= Math.abs(vb)) {
            Faith.change(b, god, Math.copySign(4, va), Math.copySign(45, va));
            Faith.change(a, god, Math.copySign(1, va), Math.copySign(75, va));
        } else {
            Faith.change(a, god, Math.copySign(4, vb), Math.copySign(45, vb));
            Faith.change(b, god, Math.copySign(1, vb), Math.copySign(75, vb));
        }
    }

    /** Believers of different patrons sour on each other's god, and the less faithful one's faith
     *  in its own patron cools toward believer level. */
    private static void rivalry(Villager a, Villager b, UUID ga, UUID gb, FaithData data, long now) {
        quarrel(a, b);
        if (say(a, Component.literal(data.name(ga)), quarrelKey(a), "rival", true))
            say(b, Component.literal(data.name(gb)), null, "rival_reply", true);
        Faith.change(a, gb, -2, -20);
        Faith.change(b, ga, -2, -20);
        float fa = Faith.faith(a, ga), fb = Faith.faith(b, gb);
        // Only the strictly less faithful one cools. Equal faith changes nothing.
        if (fa < fb) Faith.change(a, ga, -2, FaithLevel.BELIEVER.threshold);
        else if (fb < fa) Faith.change(b, gb, -2, FaithLevel.BELIEVER.threshold);
    }

    /** Angry particles and a refusing sound from both villagers. */
    private static void quarrel(Villager a, Villager b) {
        for (Villager v : List.of(a, b)) {
            if (!(v.level() instanceof ServerLevel world)) continue;
            Vec3 head = v.getEyePosition();
            world.sendParticles(ParticleTypes.ANGRY_VILLAGER, head.x, head.y + 0.3, head.z, 3, 0.3, 0.2, 0.3, 0.0);
            v.playSound(McaFaithCompat.no(v), 0.8f, v.getVoicePitch());
        }
    }

    /** Shared speech cooldown key for quarrels within the same 32-block area. */
    private static UUID quarrelKey(Villager v) {
        // The high half is a fixed constant and the low half packs the 32-block cell of X into the
        // upper 32 bits and of Z into the lower 32. For example, block X 70 and Z -10 give cells 2
        // and -1, so the low half is (2 << 32) ^ 0xFFFFFFFF. Every villager in one cell shares a
        // key.
        return new UUID(0x51A5, (long) (v.getBlockX() >> 5) << 32 ^ (v.getBlockZ() >> 5) & 0xFFFFFFFFL);
    }

    /**
     * All three maps are static, so clearing them affects every level.
     */
    static void clear() {
        BOWS.clear();
        SPOKEN.clear();
        GIFTS.clear();
    }
}
