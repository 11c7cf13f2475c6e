package com.welnorex.divinity.registry;

import com.mojang.serialization.Codec;

import java.util.stream.LongStream;

import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Data the mod keeps on players, other entities and chunks. Choices a player makes and what they
 * have become are saved and kept through death; the state of a power in use lasts only while it
 * runs. Whatever the client reads is synced to it by setData.
 */
public final class ModAttachments {
    /**
     * Attachment ids get the "divinity" namespace. register() must run on the mod bus, or none of
     * these holders resolve.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES,
            "divinity"
    );

    // --- ascension ---

    /** The player's AscensionStage id; 0 is MORTAL. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ASCENSION_STAGE = ATTACHMENT_TYPES.register(
            "ascension_stage",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().sync(ByteBufCodecs.VAR_INT).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_VISION_ENABLED = ATTACHMENT_TYPES.register(
            "divine_vision_enabled",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).copyOnDeath().sync(ByteBufCodecs.BOOL).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_FLIGHT_MODE = ATTACHMENT_TYPES.register(
            "divine_flight_mode",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).copyOnDeath().sync(ByteBufCodecs.BOOL).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_CLOAK = ATTACHMENT_TYPES.register(
            "divine_cloak",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).copyOnDeath().sync(ByteBufCodecs.BOOL).build()
    );

    /** Whether divine flight carves through blocks; unset reads as on. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_FLIGHT_CARVES = ATTACHMENT_TYPES.register(
            "divine_flight_carves",
            () -> AttachmentType.builder(() -> true).serialize(Codec.BOOL).copyOnDeath().sync(ByteBufCodecs.BOOL).build()
    );

    /** Whether the player is flying now, for the other players' clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_FLYING = ATTACHMENT_TYPES.register(
            "divine_flying",
            () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build()
    );

    /** The AscensionStage id of a divine villager's bloodline. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> DIVINE_BLOODLINE_STAGE = ATTACHMENT_TYPES.register(
            "divine_bloodline_stage",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_BLOODLINE_RESOLVED = ATTACHMENT_TYPES.register(
            "divine_bloodline_resolved",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> MCA_GIANT = ATTACHMENT_TYPES.register(
            "mca_giant",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> MCA_GIANT_RESOLVED = ATTACHMENT_TYPES.register(
            "mca_giant_resolved",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).build()
    );

    // --- twilight ---

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> TWILIGHT_ACTIVE = ATTACHMENT_TYPES.register(
            "twilight_active",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).sync(ByteBufCodecs.BOOL).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> TWILIGHT_TICKS = ATTACHMENT_TYPES.register(
            "twilight_ticks",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build()
    );

    /** Ticks until twilight can save the player again; dying does not reset it. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> TWILIGHT_COOLDOWN = ATTACHMENT_TYPES.register(
            "twilight_cooldown",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().build()
    );

    // --- amplification and awakening ---

    /** The packed level, phase and awakening level that AmplificationVisualState draws from. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> AMPLIFICATION_VISUAL = ATTACHMENT_TYPES.register(
            "amplification_visual",
            () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build()
    );

    /** Copied by AncientAwakeningEvents itself when the player is cloned. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> AWAKENING_EXHAUSTION_TICKS = ATTACHMENT_TYPES.register(
            "awakening_exhaustion_ticks",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build()
    );

    /** The selected AwakeningAbility id. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> AWAKENING_ABILITY = ATTACHMENT_TYPES.register(
            "awakening_ability",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().sync(ByteBufCodecs.VAR_INT).build()
    );

    /** The action in progress in the low four bits, and a sequence number above them. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> AWAKENING_ACTION = ATTACHMENT_TYPES.register(
            "awakening_action",
            () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> AWAKENING_LEAP_ENABLED = ATTACHMENT_TYPES.register(
            "awakening_leap_enabled",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL).copyOnDeath().sync(ByteBufCodecs.BOOL).build()
    );

    /** The entity id of the player holding this entity; 0 when free. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> AWAKENING_GRABBED_BY = ATTACHMENT_TYPES.register(
            "awakening_grabbed_by",
            () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build()
    );

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> DIVINE_AWAKENING_LASER_ACTIVE = ATTACHMENT_TYPES.register(
            "divine_awakening_laser_active",
            () -> AttachmentType.builder(() -> false).sync(ByteBufCodecs.BOOL).build()
    );

    // --- miracles ---

    /** The selected DivineMiracle id; 0 is none. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> DIVINE_MIRACLE = ATTACHMENT_TYPES.register(
            "divine_miracle",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().sync(ByteBufCodecs.VAR_INT).build()
    );

    /** The DivineMiracle id being poured now; 0 is none. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> DIVINE_MIRACLE_ACTIVE = ATTACHMENT_TYPES.register(
            "divine_miracle_active",
            () -> AttachmentType.builder(() -> 0).sync(ByteBufCodecs.VAR_INT).build()
    );

    // --- world ---

    /** How many end vaults the player has plundered, for the advancement. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> PLUNDERED_VAULTS = ATTACHMENT_TYPES.register(
            "plundered_vaults",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).copyOnDeath().build()
    );

    /**
     * On a chunk: one bit for each of its 256 columns, set once a Behemoth print has sunk it. The
     * array is changed in place and saved with the chunk.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<long[]>> BEHEMOTH_TRODDEN = ATTACHMENT_TYPES.register(
            "behemoth_trodden",
            () -> AttachmentType.builder(() -> new long[4])
                    .serialize(Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of))
                    .build()
    );

    private ModAttachments() {
    }

    public static void register(IEventBus modEventBus) {
        ATTACHMENT_TYPES.register(modEventBus);
    }
}
