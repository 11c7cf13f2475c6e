/*
 * Generates one of several plan-based places, picked by the config string place. Each chunk takes
 * its middle column and draws a piece seed, then uses a PlanSites probe suited to that place to
 * find a ground or floor height. An empty probe result, or an unknown place, leaves the chunk
 * without a stub. A found height becomes the anchor of one AbyssPlanPiece, whose parameters start
 * with the same x, y and z.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.PlanSites;
import com.welnorex.divinity.worldgen.build.Plans;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * One structure type for several named places, chosen by the {@code place}
 * field in config:
 *
 * <ul>
 *   <li><b>platform</b> — levelled ground; plan 3, with an extra axis parameter
 *       taken from the seed;</li>
 *   <li><b>pools</b> — plain ground; plan 4;</li>
 *   <li><b>playground</b> — a depths floor; plan 5.</li>
 * </ul>
 *
 * Any other place never generates.
 */
public final class LiminalPlaceStructure extends Structure {
    /**
     * Decoding keeps any string for place without checking it, so an unknown value is only caught
     * by the default branch of the switch.
     */
    public static final MapCodec<LiminalPlaceStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            Codec.STRING.fieldOf("place").forGetter(s -> s.place)
    ).apply(instance, LiminalPlaceStructure::new));

    private final String place;

    public LiminalPlaceStructure(StructureSettings settings, String place) {
        super(settings);
        this.place = place;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int cx = context.chunkPos().getMiddleBlockX();
        int cz = context.chunkPos().getMiddleBlockZ();
        // The seed is drawn before the switch, so the chunk random advances once even when the
        // place is unknown or the probe fails.
        long seed = context.random().nextLong();
        switch (place) {
            case "platform" -> {
                OptionalInt ground = PlanSites.plainLevelled(context, cx, cz, 40, 8, 4);
                if (ground.isEmpty()) return Optional.empty();
                int y = ground.getAsInt();
                // Unsigned shift then floorMod 2 leaves bit 7 of the seed as 0 or 1; for example
                // seed 384 shifts to 3, which gives section 1.
                int section = Math.floorMod(seed >>> 7, 2);
                return stub(cx, y, cz, Plans.PLATFORM, new int[]{cx, y, cz, section}, seed);
            }
            case "pools" -> {
                OptionalInt ground = PlanSites.plain(context, cx, cz, 36, 12);
                if (ground.isEmpty()) return Optional.empty();
                int y = ground.getAsInt();
                return stub(cx, y, cz, Plans.POOLS, new int[]{cx, y, cz}, seed);
            }
            case "playground" -> {
                OptionalInt floor = PlanSites.depths(context, cx, cz, 20, 10);
                if (floor.isEmpty()) return Optional.empty();
                int y = floor.getAsInt();
                return stub(cx, y, cz, Plans.PLAYGROUND, new int[]{cx, y, cz}, seed);
            }
            default -> {
                return Optional.empty();
            }
        }
    }

    /**
     * The stub's position and the first three plan parameters are the same point, so the structure
     * start and the piece share one anchor.
     */
    private static Optional<GenerationStub> stub(int cx, int y, int cz, int plan, int[] params, long seed) {
        return Optional.of(new GenerationStub(new BlockPos(cx, y, cz),
                builder -> builder.addPiece(new AbyssPlanPiece(plan, params, seed))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.LIMINAL_PLACE.get();
    }
}
