/*
 * Declares the block entity types for the mod's altars, machines, gems and other stateful blocks
 * in one deferred register, pairing each factory with the blocks the type is valid for. Every
 * supplier runs during the registry event, after blocks are registered, which is why the ModBlocks
 * holders are read inside the lambdas and not when the class loads. Block classes use these
 * holders to create and type-check their block entities, and none of them resolve until register
 * attaches the deferred register to the mod event bus.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.block.BossHeadBlockEntity;
import com.welnorex.divinity.block.entity.AbyssalHeartBlockEntity;
import com.welnorex.divinity.block.entity.AncientHeartBlockEntity;
import com.welnorex.divinity.block.entity.AnnihilatorCannonBlockEntity;
import com.welnorex.divinity.block.entity.AstralReceptacleBlockEntity;
import com.welnorex.divinity.block.entity.BedrockChestBlockEntity;
import com.welnorex.divinity.block.entity.CelestialForgeBlockEntity;
import com.welnorex.divinity.block.entity.CelestialPylonBlockEntity;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.block.entity.DivineAltarPillarBlockEntity;
import com.welnorex.divinity.block.entity.DivineEnchantingTableBlockEntity;
import com.welnorex.divinity.block.entity.DivineReactorBlockEntity;
import com.welnorex.divinity.block.entity.EdenPortalBlockEntity;
import com.welnorex.divinity.block.entity.HypercubeGateBlockEntity;
import com.welnorex.divinity.block.entity.StatueBlockEntity;
import com.welnorex.divinity.block.entity.SteleBlockEntity;
import com.welnorex.divinity.block.entity.TinyBlackHoleBlockEntity;
import com.welnorex.divinity.block.entity.TinyWhiteHoleBlockEntity;
import com.welnorex.divinity.block.gem.GemBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    /**
     * Holds static holders only and is never instantiated.
     */
    private ModBlockEntities() {}

    /**
     * Each id below becomes "divinity:<name>" and is written into saved chunk data as the block
     * entity's id, so renaming one leaves existing worlds with block entities whose id no longer
     * matches a registered type.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "divinity");

    /**
     * Builder.of takes the factory and the blocks this type is valid for, and build(null) passes
     * no data-fixer type, as every entry in this class does.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DivineAltarBlockEntity>> DIVINE_ALTAR =
            BLOCK_ENTITIES.register("divine_altar",
                    () -> BlockEntityType.Builder.of(DivineAltarBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.DIVINE_ALTAR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EdenPortalBlockEntity>> EDEN_PORTAL =
            BLOCK_ENTITIES.register("eden_portal",
                    () -> BlockEntityType.Builder.of(EdenPortalBlockEntity::new, ModBlocks.EDEN_PORTAL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HypercubeGateBlockEntity>> HYPERCUBE_GATE =
            BLOCK_ENTITIES.register("hypercube_gate",
                    () -> BlockEntityType.Builder.of(HypercubeGateBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.HYPERCUBE_GATE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AbyssalHeartBlockEntity>> ABYSSAL_HEART =
            BLOCK_ENTITIES.register("abyssal_heart",
                    () -> BlockEntityType.Builder.of(AbyssalHeartBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.ABYSSAL_HEART.get()).build(null));

    /**
     * One type serves every boss head. The supplier streams all holders in ModBlocks.BOSS_HEADS,
     * resolves each and collects them into the valid-block array, so a head added to that map is
     * covered without editing this line. An empty map would give a type valid for no block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BossHeadBlockEntity>> BOSS_HEAD =
            BLOCK_ENTITIES.register("boss_head",
                    () -> BlockEntityType.Builder.of(BossHeadBlockEntity::new,
                            com.welnorex.divinity.registry.ModBlocks.BOSS_HEADS.values().stream()
                                    .map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AstralReceptacleBlockEntity>> ASTRAL_RECEPTACLE =
            BLOCK_ENTITIES.register("astral_receptacle",
                    () -> BlockEntityType.Builder.of(AstralReceptacleBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.ASTRAL_RECEPTACLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AncientHeartBlockEntity>> ANCIENT_HEART =
            BLOCK_ENTITIES.register("ancient_heart",
                    () -> BlockEntityType.Builder.of(AncientHeartBlockEntity::new, ModBlocks.ANCIENT_HEART.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BedrockChestBlockEntity>> BEDROCK_CHEST =
            BLOCK_ENTITIES.register("bedrock_chest",
                    () -> BlockEntityType.Builder.of(BedrockChestBlockEntity::new, ModBlocks.BEDROCK_CHEST.get()).build(null));

    /**
     * Saved crucibles carry the id "divinity:celestial_crucible", so that string must stay fixed
     * even though the entity class is CelestialForgeBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CelestialForgeBlockEntity>> CELESTIAL_CRUCIBLE =
            BLOCK_ENTITIES.register("celestial_crucible",
                    () -> BlockEntityType.Builder.of(CelestialForgeBlockEntity::new, ModBlocks.CELESTIAL_CRUCIBLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnnihilatorCannonBlockEntity>> ANNIHILATOR_CANNON =
            BLOCK_ENTITIES.register("annihilator_cannon",
                    () -> BlockEntityType.Builder.of(AnnihilatorCannonBlockEntity::new, ModBlocks.ANNIHILATOR_CANNON.get()).build(null));

    /**
     * Uses the static factory DivineReactorBlockEntity::create instead of a constructor. That
     * method must accept the position and block state the builder passes and return a
     * DivineReactorBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DivineReactorBlockEntity>> DIVINE_REACTOR =
            BLOCK_ENTITIES.register("divine_reactor",
                    () -> BlockEntityType.Builder.of(DivineReactorBlockEntity::create, ModBlocks.DIVINE_REACTOR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DivineAltarPillarBlockEntity>> DIVINE_ALTAR_PILLAR =
            BLOCK_ENTITIES.register("divine_altar_pillar",
                    () -> BlockEntityType.Builder.of(DivineAltarPillarBlockEntity::new, ModBlocks.DIVINE_ALTAR_PILLAR.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CelestialPylonBlockEntity>> CELESTIAL_PYLON =
            BLOCK_ENTITIES.register("celestial_pylon",
                    () -> BlockEntityType.Builder.of(CelestialPylonBlockEntity::new, ModBlocks.CELESTIAL_PYLON.get()).build(null));

    /**
     * The registry id uses "enchanting" while the block holder is
     * ModBlocks.DIVINE_ENCHANTMENT_TABLE, so each name must be written exactly as it stands here
     * when referring to it elsewhere.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DivineEnchantingTableBlockEntity>> DIVINE_ENCHANTING_TABLE =
            BLOCK_ENTITIES.register("divine_enchanting_table",
                    () -> BlockEntityType.Builder.of(DivineEnchantingTableBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.DIVINE_ENCHANTMENT_TABLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StatueBlockEntity>> STATUE =
            BLOCK_ENTITIES.register("statue",
                    () -> BlockEntityType.Builder.of(StatueBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.STATUE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteleBlockEntity>> STELE =
            BLOCK_ENTITIES.register("stele",
                    () -> BlockEntityType.Builder.of(SteleBlockEntity::new, com.welnorex.divinity.registry.ModBlocks.STELE.get()).build(null));

    /**
     * One type is shared by the void, light, darkness and primordial gem blocks, so a
     * GemBlockEntity may sit in any of the four, and its type alone does not say which gem it
     * belongs to.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GemBlockEntity>> GEM =
            BLOCK_ENTITIES.register("gem",
                    () -> BlockEntityType.Builder.of(GemBlockEntity::new,
                            com.welnorex.divinity.registry.ModBlocks.VOID_GEM.get(),
                            com.welnorex.divinity.registry.ModBlocks.LIGHT_GEM.get(),
                            com.welnorex.divinity.registry.ModBlocks.DARKNESS_GEM.get(),
                            com.welnorex.divinity.registry.ModBlocks.PRIMORDIAL_GEM.get()).build(null));

    /**
     * The tiny black hole and tiny white hole each get their own type, valid only for their single
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TinyBlackHoleBlockEntity>> TINY_BLACK_HOLE =
            BLOCK_ENTITIES.register("tiny_black_hole",
                    () -> BlockEntityType.Builder.of(TinyBlackHoleBlockEntity::new, ModBlocks.TINY_BLACK_HOLE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TinyWhiteHoleBlockEntity>> TINY_WHITE_HOLE =
            BLOCK_ENTITIES.register("tiny_white_hole",
                    () -> BlockEntityType.Builder.of(TinyWhiteHoleBlockEntity::new, ModBlocks.TINY_WHITE_HOLE.get()).build(null));

    public static void register(IEventBus modEventBus) {
        // Must run during mod construction, before the registry event fires, or none of the
        // holders above will bind.
        BLOCK_ENTITIES.register(modEventBus);
    }
}
