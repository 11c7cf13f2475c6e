/*
 * Registers the mod's custom structure types and structure piece types in two deferred registers
 * under the "divinity" namespace. Each structure type entry hands the game that structure's CODEC.
 * Each piece type entry rebuilds a saved piece from its tag: template-based pieces use a
 * constructor taking the context and the tag, while procedural and plan pieces ignore the context
 * and read only the tag. None of the holders resolve until register attaches both registers to the
 * mod event bus.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.worldgen.AbyssProceduralPiece;
import com.welnorex.divinity.worldgen.AbyssTemplatePiece;
import com.welnorex.divinity.worldgen.BedrockCastleStructure;
import com.welnorex.divinity.worldgen.BedrockPyramidStructure;
import com.welnorex.divinity.worldgen.BedrockTowerStructure;
import com.welnorex.divinity.worldgen.BelowGatewayStructure;
import com.welnorex.divinity.worldgen.EdenExitPiece;
import com.welnorex.divinity.worldgen.EdenExitStructure;
import com.welnorex.divinity.worldgen.EdenSacredTreePiece;
import com.welnorex.divinity.worldgen.EndVaultStructure;
import com.welnorex.divinity.worldgen.HypercubeStructure;
import com.welnorex.divinity.worldgen.LifePitStructure;
import com.welnorex.divinity.worldgen.LiminalPlaceStructure;
import com.welnorex.divinity.worldgen.LoneRoomStructure;
import com.welnorex.divinity.worldgen.MonsterSphereStructure;
import com.welnorex.divinity.worldgen.TheCubeStructure;
import com.welnorex.divinity.worldgen.TreeOfCreativityStructure;
import com.welnorex.divinity.worldgen.TreeOfTrueDeityStructure;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Divinity's custom structure types and the structure piece types that rebuild
 * their saved pieces.
 */
public final class ModStructures {

    /**
     * Ids here become "divinity:<name>", the form a structure definition's type field names to
     * pick one of these codecs.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "divinity");
    /**
     * A piece's type id is written with the piece into saved chunk data and chosen again on load.
     * Changing an id leaves pieces saved under the old id without a factory to rebuild them.
     */
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "divinity");

    /**
     * The outer lambda is the supplier the register calls once, when the registry fills. The inner
     * lambda is the StructureType itself: its only method returns the codec, so
     * EndVaultStructure.CODEC is read each time the game asks for it, not while this class
     * initialises.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<EndVaultStructure>> END_VAULT =
            STRUCTURE_TYPES.register("endvault", () -> () -> EndVaultStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<LifePitStructure>> LIFE_PIT =
            STRUCTURE_TYPES.register("life_pit", () -> () -> LifePitStructure.CODEC);

    /**
     * Same two-level supplier shape as the other entries; only the id and the structure class
     * change.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<MonsterSphereStructure>> MONSTER_SPHERE =
            STRUCTURE_TYPES.register("monster_sphere", () -> () -> MonsterSphereStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<LoneRoomStructure>> LONE_ROOM =
            STRUCTURE_TYPES.register("lone_room", () -> () -> LoneRoomStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<LiminalPlaceStructure>> LIMINAL_PLACE =
            STRUCTURE_TYPES.register("liminal_place", () -> () -> LiminalPlaceStructure.CODEC);

    /**
     * The bedrock tower, castle and pyramid are separate types, each with its own codec, so each
     * can be named apart in structure definitions.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<BedrockTowerStructure>> BEDROCK_TOWER =
            STRUCTURE_TYPES.register("bedrock_tower", () -> () -> BedrockTowerStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<BedrockCastleStructure>> BEDROCK_CASTLE =
            STRUCTURE_TYPES.register("bedrock_castle", () -> () -> BedrockCastleStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<BelowGatewayStructure>> BELOW_GATEWAY =
            STRUCTURE_TYPES.register("below_gateway", () -> () -> BelowGatewayStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<BedrockPyramidStructure>> BEDROCK_PYRAMID =
            STRUCTURE_TYPES.register("bedrock_pyramid", () -> () -> BedrockPyramidStructure.CODEC);

    /**
     * HYPERCUBE and THE_CUBE are separate entries with separate ids, and no entry shares another's
     * codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<HypercubeStructure>> HYPERCUBE =
            STRUCTURE_TYPES.register("hypercube", () -> () -> HypercubeStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<TheCubeStructure>> THE_CUBE =
            STRUCTURE_TYPES.register("the_cube", () -> () -> TheCubeStructure.CODEC);

    /**
     * EDEN_EXIT's pieces are rebuilt through EDEN_EXIT_PIECE below, which is registered on the
     * other register.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<EdenExitStructure>> EDEN_EXIT =
            STRUCTURE_TYPES.register("eden_exit", () -> () -> EdenExitStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<TreeOfCreativityStructure>> TREE_OF_CREATIVITY =
            STRUCTURE_TYPES.register("tree_of_creativity", () -> () -> TreeOfCreativityStructure.CODEC);

    /**
     * This is the last structure type; every one declared above is added when STRUCTURE_TYPES is
     * registered on the bus.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<TreeOfTrueDeityStructure>> TREE_OF_TRUE_DEITY =
            STRUCTURE_TYPES.register("tree_of_true_deity", () -> () -> TreeOfTrueDeityStructure.CODEC);

    /** Reconstructs a saved {@link EndVaultStructure.EndVaultPiece} after reload. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> END_VAULT_PIECE =
            STRUCTURE_PIECE_TYPES.register("endvault_piece", () ->
                    (StructurePieceType.StructureTemplateType) EndVaultStructure.EndVaultPiece::new);

    /** Reconstructs a saved {@link AbyssTemplatePiece} after reload. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ABYSS_TEMPLATE_PIECE =
            STRUCTURE_PIECE_TYPES.register("abyss_template_piece", () ->
                    (StructurePieceType.StructureTemplateType) AbyssTemplatePiece::new);

    /** Reconstructs a saved {@link AbyssProceduralPiece} after reload. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ABYSS_PROCEDURAL_PIECE =
            STRUCTURE_PIECE_TYPES.register("abyss_procedural_piece", () ->
                    (context, tag) -> new AbyssProceduralPiece(tag));

    /** Reconstructs a saved {@link AbyssPlanPiece} after reload. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ABYSS_PLAN_PIECE =
            STRUCTURE_PIECE_TYPES.register("abyss_plan_piece", () ->
                    (context, tag) -> new AbyssPlanPiece(tag));

    /** Reconstructs a saved {@link EdenExitPiece} after reload. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> EDEN_EXIT_PIECE =
            STRUCTURE_PIECE_TYPES.register("eden_exit_piece", () ->
                    (StructurePieceType.StructureTemplateType) EdenExitPiece::new);

    /** Reconstructs a saved {@link EdenSacredTreePiece} after reload. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> EDEN_SACRED_TREE_PIECE =
            STRUCTURE_PIECE_TYPES.register("eden_sacred_tree_piece", () ->
                    (StructurePieceType.StructureTemplateType) EdenSacredTreePiece::new);

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ModStructures() {
    }

    /** Hooks both registers onto the mod bus. */
    public static void register(IEventBus modEventBus) {
        // Registering a deferred register on the bus is what makes it add its entries when the
        // registry event fires. It has to happen before that event, so call this while the mod is
        // being constructed; until the entries are added, the holders cannot be read.
        STRUCTURE_TYPES.register(modEventBus);
        // The piece types need the same bus hookup, or pieces saved with these ids could not be
        // rebuilt when their chunks load.
        STRUCTURE_PIECE_TYPES.register(modEventBus);
    }
}
