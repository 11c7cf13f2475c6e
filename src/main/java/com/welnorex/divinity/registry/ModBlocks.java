/*
 * Declares the blocks of the "divinity" namespace as deferred entries in one shared register. Each
 * entry pairs a name with a supplier that builds the block from a chain of property settings.
 * Static fields initialize from top to bottom, so each field queues its entry in BLOCKS as the
 * class loads. The suppliers run later, when block registration fills the registry after register
 * has attached BLOCKS to the mod event bus. Private helpers supply shared property presets and
 * per-state light functions, and bossHeads adds one head block per BossHead constant into a
 * read-only map.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.block.AbyssalBarrierBlock;
import com.welnorex.divinity.block.AbyssalBarsBlock;
import com.welnorex.divinity.block.AbyssalHeartBlock;
import com.welnorex.divinity.block.AbyssalSealBlock;
import com.welnorex.divinity.block.AltarPart;
import com.welnorex.divinity.block.AncientBloodCauldronBlock;
import com.welnorex.divinity.block.AncientHeartBlock;
import com.welnorex.divinity.block.AncientTntBlock;
import com.welnorex.divinity.block.AnnihilatorCannonBlock;
import com.welnorex.divinity.block.AstralReceptacleBlock;
import com.welnorex.divinity.block.BedrockChestBlock;
import com.welnorex.divinity.block.BedrockDoorBlock;
import com.welnorex.divinity.block.BossHeadBlock;
import com.welnorex.divinity.block.CelestialForgeBlock;
import com.welnorex.divinity.block.CelestialPylonBlock;
import com.welnorex.divinity.block.DivineAltarBlock;
import com.welnorex.divinity.block.DivineAltarPillarBlock;
import com.welnorex.divinity.block.DivineAnvilBlock;
import com.welnorex.divinity.block.DivineEnchantingTableBlock;
import com.welnorex.divinity.block.DivineReactorBlock;
import com.welnorex.divinity.block.EdenPortalBlock;
import com.welnorex.divinity.block.HypercubeGateBlock;
import com.welnorex.divinity.block.StatueBlock;
import com.welnorex.divinity.block.SteleBlock;
import com.welnorex.divinity.block.SteleControllerBlock;
import com.welnorex.divinity.block.TinyBlackHoleBlock;
import com.welnorex.divinity.block.TinyWhiteHoleBlock;
import com.welnorex.divinity.block.gem.GemBlock;
import com.welnorex.divinity.block.gem.GemShape;
import com.welnorex.divinity.entity.BossHead;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registrations of the mod.
 */
public final class ModBlocks
{
    /**
     * This must stay the first field. Static fields initialize in textual order, and every later
     * field calls BLOCKS in its own initializer, so moving this below them would leave it null at
     * that point.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("divinity");

    /**
     * registerSimpleBlock builds a plain Block from the given properties, with no subclass
     * behaviour.
     */
    public static final DeferredBlock<Block> BEDROCK_BRICK = BLOCKS.registerSimpleBlock("bedrock_brick", bedrockProperties());
    public static final DeferredBlock<Block> SMOOTH_BEDROCK = BLOCKS.registerSimpleBlock("smooth_bedrock", bedrockProperties());
    public static final DeferredBlock<Block> BEDROCK_TILES = BLOCKS.registerSimpleBlock("bedrock_tiles", bedrockProperties());
    /**
     * RotatedPillarBlock carries an axis property, so the pillar can be placed along any of the
     * three axes.
     */
    public static final DeferredBlock<RotatedPillarBlock> BEDROCK_PILLAR = BLOCKS.register("bedrock_pillar",
            () -> new RotatedPillarBlock(bedrockProperties()));
    /**
     * The light function returns 14 for every state. The map color is changed to quartz on top of
     * the bedrock preset.
     */
    public static final DeferredBlock<Block> GLIMMERING_BEDROCK = BLOCKS.registerSimpleBlock("glimmering_bedrock",
            bedrockProperties().lightLevel(state -> 14).mapColor(MapColor.QUARTZ));
    public static final DeferredBlock<SlabBlock> SMOOTH_BEDROCK_SLAB = BLOCKS.register("smooth_bedrock_slab",
            () -> new SlabBlock(bedrockProperties()));
    /**
     * SMOOTH_BEDROCK.get() sits inside the supplier because the holder is bound only during
     * registration, and calling it at field initialization would fail. SMOOTH_BEDROCK is declared
     * earlier, so its entry is queued first. The stairs use its default state as their base.
     */
    public static final DeferredBlock<StairBlock> SMOOTH_BEDROCK_STAIRS = BLOCKS.register("smooth_bedrock_stairs",
            () -> new StairBlock(SMOOTH_BEDROCK.get().defaultBlockState(), bedrockProperties()));

    /**
     * Copies bedrock's properties, then overrides the map color and removes the loot table, so the
     * barrier drops nothing.
     */
    public static final DeferredBlock<AbyssalBarrierBlock> ABYSSAL_BARRIER = BLOCKS.register("abyssal_barrier",
            () -> new AbyssalBarrierBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BEDROCK)
                    .mapColor(MapColor.COLOR_BLACK)
                    .noLootTable()));
    public static final DeferredBlock<AbyssalBarsBlock> ABYSSAL_BARS = BLOCKS.register("abyssal_bars",
            () -> new AbyssalBarsBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BEDROCK)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .sound(SoundType.CHAIN)
                    .lightLevel(state -> 4)
                    .noOcclusion()
                    .noLootTable()));
    public static final DeferredBlock<AbyssalSealBlock> ABYSSAL_SEAL = BLOCKS.register("abyssal_seal",
            () -> new AbyssalSealBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BEDROCK)
                    .mapColor(MapColor.COLOR_CYAN)
                    .sound(SoundType.SCULK)
                    .lightLevel(state -> 3)
                    .noLootTable()));
    /**
     * Built from scratch rather than from a bedrock copy: destroy time 60 and explosion resistance
     * 3,600,000. PushReaction.BLOCK keeps pistons from moving it.
     */
    public static final DeferredBlock<AbyssalHeartBlock> ABYSSAL_HEART = BLOCKS.register("abyssal_heart",
            () -> new AbyssalHeartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(60.0F, 3_600_000.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.SCULK_CATALYST)
                    .lightLevel(state -> 10)
                    .pushReaction(PushReaction.BLOCK)
                    .noOcclusion()
                    .noLootTable()));
    public static final DeferredBlock<AstralReceptacleBlock> ASTRAL_RECEPTACLE = BLOCKS.register("astral_receptacle",
            () -> new AstralReceptacleBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BEDROCK)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 12)
                    .noOcclusion()
                    .noLootTable()));
    public static final DeferredBlock<Block> THRESHOLD_STONE = BLOCKS.registerSimpleBlock("threshold_stone",
            bedrockProperties().mapColor(MapColor.COLOR_BLACK));

    /**
     * Destroy time 150, three times the divine preset's 50, with full light 15. It never calls
     * noOcclusion, so it occludes like an ordinary cube.
     */
    public static final DeferredBlock<Block> DIVINIUM_BLOCK = BLOCKS.registerSimpleBlock("divinium_block",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(150.0F, 3_600_000.0F)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 15)
                    .sound(SoundType.NETHERITE_BLOCK));
    /**
     * Starts from end portal properties, then sets its own light level of 12, a black map color,
     * no loot table and no occlusion.
     */
    public static final DeferredBlock<HypercubeGateBlock> HYPERCUBE_GATE = BLOCKS.register("hypercube_gate",
            () -> new HypercubeGateBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.END_PORTAL)
                    .mapColor(MapColor.COLOR_BLACK)
                    .lightLevel(state -> 12)
                    .noLootTable()
                    .noOcclusion()));
    /** The one-way portal from the Abyss to Eden, sealed while its keeper lives. */
    public static final DeferredBlock<EdenPortalBlock> EDEN_PORTAL = BLOCKS.register("eden_portal",
            () -> new EdenPortalBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.END_PORTAL)
                    .mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .noLootTable()
                    .noOcclusion()));
    /**
     * These four share divineProperties and differ only in map color.
     */
    public static final DeferredBlock<Block> NETHERSTAR_BLOCK = BLOCKS.registerSimpleBlock("netherstar_block", divineProperties(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> DENSE_NETHERSTAR_BLOCK = BLOCKS.registerSimpleBlock("dense_netherstar_block", divineProperties(MapColor.COLOR_BLACK));
    public static final DeferredBlock<Block> DIVINE_GEM_BLOCK = BLOCKS.registerSimpleBlock("divine_gem_block", divineProperties(MapColor.COLOR_PURPLE));
    public static final DeferredBlock<Block> DIVINE_STAR_BLOCK = BLOCKS.registerSimpleBlock("divine_star_block", divineProperties(MapColor.COLOR_LIGHT_BLUE));

    /**
     * The declared type is DeferredBlock<Block> even though the supplier builds a
     * DivineAnvilBlock. get() therefore returns a plain Block, and callers must cast to reach
     * anvil methods.
     */
    public static final DeferredBlock<Block> DIVINE_ANVIL = BLOCKS.register("divine_anvil",
            () -> new DivineAnvilBlock(divineProperties(MapColor.METAL).sound(SoundType.ANVIL).pushReaction(PushReaction.BLOCK)));
    public static final DeferredBlock<DivineEnchantingTableBlock> DIVINE_ENCHANTMENT_TABLE = BLOCKS.register("divine_enchantment_table",
            () -> new DivineEnchantingTableBlock(divineProperties(MapColor.COLOR_PURPLE)));

    public static final DeferredBlock<BedrockDoorBlock> BEDROCK_DOOR = BLOCKS.register("bedrock_door",
            () -> new BedrockDoorBlock(bedrockProperties().noOcclusion()));
    public static final DeferredBlock<BedrockChestBlock> BEDROCK_CHEST = BLOCKS.register("bedrock_chest",
            () -> new BedrockChestBlock(bedrockProperties().noOcclusion()));

    /**
     * Light comes from altarLight and varies with the state's altar part. forceSolidOn makes each
     * state report as solid, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<DivineAltarBlock> DIVINE_ALTAR = BLOCKS.register("divine_altar",
            () -> new DivineAltarBlock(divineAltarProperties(MapColor.QUARTZ)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(ModBlocks::altarLight)
                    .pushReaction(PushReaction.BLOCK)
                    .forceSolidOn()));
    /**
     * Uses the same preset as the altar, but light follows pillarLight, stepping down from crown
     * to base.
     */
    public static final DeferredBlock<DivineAltarPillarBlock> DIVINE_ALTAR_PILLAR = BLOCKS.register("divine_altar_pillar",
            () -> new DivineAltarPillarBlock(divineAltarProperties(MapColor.QUARTZ)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(ModBlocks::pillarLight)
                    .pushReaction(PushReaction.BLOCK)
                    .forceSolidOn()));
    /**
     * Takes the altar preset's 3,600,000 resistance with a fixed light of 13. Unlike the altar and
     * the pylon, it sets no push reaction and no forced solidity.
     */
    public static final DeferredBlock<CelestialForgeBlock> CELESTIAL_CRUCIBLE = BLOCKS.register("celestial_crucible",
            () -> new CelestialForgeBlock(divineAltarProperties(MapColor.COLOR_MAGENTA)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 13)));
    public static final DeferredBlock<CelestialPylonBlock> CELESTIAL_PYLON = BLOCKS.register("celestial_pylon",
            () -> new CelestialPylonBlock(divineAltarProperties(MapColor.COLOR_MAGENTA)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 11)
                    .pushReaction(PushReaction.BLOCK)
                    .forceSolidOn()));

    public static final DeferredBlock<AnnihilatorCannonBlock> ANNIHILATOR_CANNON = BLOCKS.register("annihilator_cannon",
            () -> new AnnihilatorCannonBlock(divineProperties(MapColor.COLOR_PINK)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 11)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Light depends on the POWER property: any value above 0 gives 15, otherwise 10. For example,
     * POWER 0 lights 10 and POWER 3 lights 15. getValue requires DivineReactorBlock to declare
     * POWER in its state definition.
     */
    public static final DeferredBlock<DivineReactorBlock> DIVINE_REACTOR = BLOCKS.register("divine_reactor",
            () -> new DivineReactorBlock(divineProperties(MapColor.COLOR_PURPLE)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> state.getValue(DivineReactorBlock.POWER) > 0 ? 15 : 10)));
    /**
     * Breaks easily, with destroy time 1.5 and resistance 6. dynamicShape stops the game from
     * caching its shape, since the shape can vary from state to state.
     */
    public static final DeferredBlock<StatueBlock> STATUE = BLOCKS.register("statue",
            () -> new StatueBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(1.5F, 6.0F)
                    .noOcclusion()
                    .dynamicShape()
                    .pushReaction(PushReaction.BLOCK)));
    /**
     * The field type is SteleBlock, but the supplier builds a SteleControllerBlock, which must
     * therefore be a SteleBlock subtype. STELE and STELE_PART each get their own steleProperties
     * copy.
     */
    public static final DeferredBlock<SteleBlock> STELE = BLOCKS.register("stele",
            () -> new SteleControllerBlock(steleProperties()));
    public static final DeferredBlock<SteleBlock> STELE_PART = BLOCKS.register("stele_part",
            () -> new SteleBlock(steleProperties()));

    /**
     * Each gem passes its kind, map color, sound set and a constant light level to gemProperties.
     * The void, light and primordial gems glow at 15.
     */
    public static final DeferredBlock<GemBlock> VOID_GEM = BLOCKS.register("void_gem",
            () -> new GemBlock(GemShape.Kind.VOID,
                    gemProperties(MapColor.COLOR_PURPLE, ModSounds.GEM_VOID_SOUNDS, 15)));
    public static final DeferredBlock<GemBlock> LIGHT_GEM = BLOCKS.register("light_gem",
            () -> new GemBlock(GemShape.Kind.LIGHT,
                    gemProperties(MapColor.SNOW, ModSounds.GEM_LIGHT_SOUNDS, 15)));
    /**
     * The darkness gem is the one gem whose light level is 0.
     */
    public static final DeferredBlock<GemBlock> DARKNESS_GEM = BLOCKS.register("darkness_gem",
            () -> new GemBlock(GemShape.Kind.DARKNESS,
                    gemProperties(MapColor.COLOR_BLACK, ModSounds.GEM_DARKNESS_SOUNDS, 0)));
    public static final DeferredBlock<GemBlock> PRIMORDIAL_GEM = BLOCKS.register("primordial_gem",
            () -> new GemBlock(GemShape.Kind.PRIMORDIAL,
                    gemProperties(MapColor.GOLD, ModSounds.GEM_LIGHT_SOUNDS, 15)));

    /**
     * Initialized in place among the other fields, so the head blocks enter BLOCKS after the gems
     * and before the tiny holes. Lookups go by BossHead constant.
     */
    public static final Map<BossHead, DeferredBlock<BossHeadBlock>> BOSS_HEADS = bossHeads();

    /**
     * Order matters here. instabreak sets both destroy time and explosion resistance to 0, so the
     * later explosionResistance call restores 3,600,000 while the block still breaks at once.
     * noCollission lets entities pass through it.
     */
    public static final DeferredBlock<TinyBlackHoleBlock> TINY_BLACK_HOLE = BLOCKS.register("tiny_black_hole",
            () -> new TinyBlackHoleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .instabreak()
                    .explosionResistance(3_600_000.0F)
                    .lightLevel(state -> 0)
                    .sound(ModSounds.GEM_DARKNESS_SOUNDS)
                    .noOcclusion()
                    .noCollission()
                    .forceSolidOn()
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));
    /**
     * Mirrors the black hole's settings except for the snow map color, full light of 15 and the
     * light gem sounds.
     */
    public static final DeferredBlock<TinyWhiteHoleBlock> TINY_WHITE_HOLE = BLOCKS.register("tiny_white_hole",
            () -> new TinyWhiteHoleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .instabreak()
                    .explosionResistance(3_600_000.0F)
                    .lightLevel(state -> 15)
                    .sound(ModSounds.GEM_LIGHT_SOUNDS)
                    .noOcclusion()
                    .noCollission()
                    .forceSolidOn()
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));

    /**
     * Built through the AncientTntBlock.create factory rather than a constructor. ignitedByLava
     * lets nearby lava set it alight, and instabreak makes it break at once.
     */
    public static final DeferredBlock<AncientTntBlock> ANCIENT_TNT = BLOCKS.register("ancient_tnt",
            () -> AncientTntBlock.create(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .instabreak()
                    .sound(SoundType.GRASS)
                    .ignitedByLava()
                    .pushReaction(PushReaction.BLOCK)
                    .isRedstoneConductor((state, level, pos) -> false)));
    /**
     * Both bone blocks fully copy the vanilla bone block and differ only in map color: gold here,
     * red for the infused variant.
     */
    public static final DeferredBlock<RotatedPillarBlock> ANCIENT_BONE_BLOCK = BLOCKS.register("ancient_bone_block",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BONE_BLOCK).mapColor(MapColor.GOLD)));
    public static final DeferredBlock<RotatedPillarBlock> INFUSED_ANCIENT_BONE_BLOCK = BLOCKS.register("infused_ancient_bone_block",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BONE_BLOCK).mapColor(MapColor.COLOR_RED)));
    /**
     * strength(1.0F) sets both destroy time and explosion resistance to 1.
     */
    public static final DeferredBlock<AncientHeartBlock> ANCIENT_HEART = BLOCKS.register("ancient_heart",
            () -> new AncientHeartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.CRIMSON_NYLIUM)
                    .strength(1.0F)
                    .sound(ModSounds.ANCIENT_HEART_SOUNDS)
                    .noOcclusion()
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));
    /**
     * A legacy copy of the vanilla cauldron's properties, with no overrides.
     */
    public static final DeferredBlock<AncientBloodCauldronBlock> ANCIENT_BLOOD_CAULDRON = BLOCKS.register(
            "ancient_blood_cauldron",
            () -> new AncientBloodCauldronBlock(BlockBehaviour.Properties.ofLegacyCopy(Blocks.CAULDRON)));
    /**
     * Destroy time 25 and resistance 1,200. That matches the divine preset's resistance at half
     * its destroy time.
     */
    public static final DeferredBlock<Block> ANCIENT_STEEL_BLOCK = BLOCKS.registerSimpleBlock("ancient_steel_block",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GOLD)
                    .strength(25.0F, 1_200.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.NETHERITE_BLOCK));

    /**
     * Shared base for the divine blocks: destroy time 50, resistance 1,200, the correct tool
     * needed for drops, light 15 in every state, and no occlusion. Callers chain further settings
     * onto the returned object.
     */
    private static BlockBehaviour.Properties divineProperties(MapColor color)
    {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(50.0F, 1_200.0F)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> 15)
                .noOcclusion();
    }

    /**
     * Matches divineProperties except that explosion resistance rises from 1,200 to 3,600,000. The
     * callers here each set their own light function, which replaces the constant 15.
     */
    private static BlockBehaviour.Properties divineAltarProperties(MapColor color)
    {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .strength(50.0F, 3_600_000.0F)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> 15)
                .noOcclusion();
    }

    // Bedrock copy on which no mob may spawn.
    private static BlockBehaviour.Properties bedrockProperties()
    {
        // Each call creates a new Properties object. Blocks that chain extra settings onto it,
        // such as the glimmering variant's light, therefore do not affect one another.
        return BlockBehaviour.Properties.ofLegacyCopy(Blocks.BEDROCK)
                .isValidSpawn((state, level, pos, entityType) -> false);
    }

    // The center part glows brightest, corners less, the remaining parts dimmest.
    private static int altarLight(BlockState state)
    {
        // Example: a center part returns 15, a corner returns 12, and any other part returns 9.
        // The center test runs first, so a part that reports both center and corner gets 15.
        AltarPart part = DivineAltarBlock.part(state);
        return part.isCenter() ? 15 : part.isCorner() ? 12 : 9;
    }

    // Brightest at the crown, dimmest at the base.
    private static int pillarLight(BlockState state)
    {
        // This switch expression has no default. Adding a new section constant stops the code
        // compiling until that section is given a light level here.
        return switch (DivineAltarPillarBlock.section(state))
        {
            case CROWN -> 13;
            case CAGE -> 10;
            case COLUMN -> 9;
            case BASE -> 7;
        };
    }

    private static BlockBehaviour.Properties steleProperties()
    {
        // Starts from the bedrock preset, so steles also refuse mob spawns. It then removes the
        // loot table and makes the block see-through and non-suffocating.
        return bedrockProperties().noLootTable()
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .isViewBlocking((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false);
    }

    /**
     * Registers one BossHeadBlock per BossHead constant under its itemName, so each itemName must
     * be distinct. The EnumMap keeps its keys in constant declaration order.
     */
    private static Map<BossHead, DeferredBlock<BossHeadBlock>> bossHeads()
    {
        Map<BossHead, DeferredBlock<BossHeadBlock>> heads = new EnumMap<>(BossHead.class);
        for (BossHead head : BossHead.values())
        {
            // The supplier captures head, so each block is built with its own constant. It takes
            // its map color and sound from the two switches below.
            heads.put(head, BLOCKS.register(head.itemName(), () -> new BossHeadBlock(
                    head,
                    BlockBehaviour.Properties.of()
                            .mapColor(switch (head)
                            {
                                // Heads not listed fall through to a black map color. Example:
                                // CREEPER_COLOSSUS is green here but is absent from the sound
                                // switch, so it gets stone sound.
                                case ANCIENT_GIANT_ZOMBIE, ROTTEN_COLOSSUS, ANCIENT_GIANT_CREEPER,
                                        CREEPER_COLOSSUS -> MapColor.COLOR_GREEN;
                                case ANCIENT_GIANT_WARDEN -> MapColor.COLOR_CYAN;
                                case ANCIENT_GIANT_IRON_GOLEM -> MapColor.METAL;
                                case ANCIENT_GIANT_SKELETON, SKELETON_COLOSSUS -> MapColor.QUARTZ;
                                default -> MapColor.COLOR_BLACK;
                            })
                            .sound(switch (head)
                            {
                                // Unlisted heads, including both creeper heads, use stone sound.
                                case ANCIENT_GIANT_ZOMBIE, ROTTEN_COLOSSUS -> SoundType.MUD;
                                case ANCIENT_GIANT_IRON_GOLEM -> SoundType.METAL;
                                case ANCIENT_GIANT_SKELETON, SKELETON_COLOSSUS -> SoundType.BONE_BLOCK;
                                case ANCIENT_GIANT_WARDEN -> SoundType.SCULK;
                                default -> SoundType.STONE;
                            })
                            .strength(2.0F, 3_600_000.0F)
                            .noOcclusion()
                            .isValidSpawn((state, level, pos, type) -> false)
                            .isRedstoneConductor((state, level, pos) -> false)
                            .isSuffocating((state, level, pos) -> false)
                            .isViewBlocking((state, level, pos) -> false)
                            .pushReaction(PushReaction.BLOCK))));
        }
        // Wrapped read-only so callers cannot add or remove heads after the class loads.
        return Collections.unmodifiableMap(heads);
    }

    /**
     * light is fixed per gem and captured by the lambda, so every state of one gem returns the
     * same value.
     */
    private static BlockBehaviour.Properties gemProperties(MapColor color, SoundType sound, int light)
    {
        // As with the tiny holes, instabreak comes before explosionResistance because instabreak
        // resets resistance to 0. noLootTable means gems drop nothing when broken.
        return BlockBehaviour.Properties.of()
                .noLootTable()
                .mapColor(color)
                .instabreak()
                .explosionResistance(3_600_000.0F)
                .lightLevel(state -> light)
                .sound(sound)
                .noOcclusion()
                .forceSolidOn()
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> false)
                .isRedstoneConductor((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false);
    }

    /**
     * Private constructor: the class holds only static fields and helpers.
     */
    private ModBlocks()
    {
    }

    /**
     * Calling this loads the class, which runs every field initializer above and so queues all
     * entries before BLOCKS is attached to the bus. The suppliers run later, during block
     * registration.
     */
    public static void register(IEventBus modEventBus)
    {
        BLOCKS.register(modEventBus);
    }
}
