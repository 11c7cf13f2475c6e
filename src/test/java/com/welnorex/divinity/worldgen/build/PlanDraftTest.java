/*
 * Draws an abyss plan once over its whole bounds, then again chunk by chunk into shared recorders.
 * It requires every cell to end up with the same material and the same chest, spawner, mob, door
 * and stele requests, counted with repeats. Recorder implements Canvas by storing blocks in a map
 * keyed "x,y,z" and the special requests as strings in a list. Further cases check that Draft
 * reads solidity only inside its canvas box and that the castle's isle discs stay out of its
 * corner drums.
 */
package com.welnorex.divinity.worldgen.build;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The abyss plans are drawn chunk by chunk as world generation reaches each chunk; every chunk must
 * draw its share exactly as the whole plan drawn at once would.
 */
class PlanDraftTest {

    /** A canvas that records what is drawn inside its box. */
    private static final class Recorder implements Canvas {
        /**
         * The canvas box as minX, minY, minZ, maxX, maxY, maxZ, the order the six bound methods
         * read it in.
         */
        final int[] box;
        /**
         * Material per "x,y,z" cell; one map can be shared by many recorders so their chunks add
         * up to a single picture.
         */
        final Map<String, Integer> blocks;
        final List<String> requests;

        Recorder(int[] box, Map<String, Integer> blocks, List<String> requests) {
            this.box = box;
            this.blocks = blocks;
            this.requests = requests;
        }

        @Override public int minX() { return box[0]; }
        @Override public int minY() { return box[1]; }
        @Override public int minZ() { return box[2]; }
        @Override public int maxX() { return box[3]; }
        @Override public int maxY() { return box[4]; }
        @Override public int maxZ() { return box[5]; }

        @Override
        public void put(int x, int y, int z, int mat) {
            // Writes any coordinate without checking the box; a later write to the same cell
            // replaces the earlier one.
            blocks.put(x + "," + y + "," + z, mat);
        }

        @Override
        public boolean solid(int x, int y, int z) {
            Integer mat = blocks.get(x + "," + y + "," + z);
            // A missing cell and material 0 both count as not solid.
            return mat != null && mat != 0;
        }

        @Override
        public void chest(int x, int y, int z, int facing, int kind, String lootTable) {
            requests.add("chest " + x + "," + y + "," + z + " " + facing + " " + kind + " " + lootTable);
        }

        @Override
        public void spawner(int x, int y, int z, String entity, int count, int range, int maxNearby, int minDelay, int maxDelay) {
            // Spawner requests keep only position and entity, so counts, range and delays are not
            // compared.
            requests.add("spawner " + x + "," + y + "," + z + " " + entity);
        }

        @Override
        public void mob(String entity, double x, double y, double z, float yaw, int flags) {
            requests.add("mob " + entity + " " + x + "," + y + "," + z + " " + yaw + " " + flags);
        }

        @Override
        public void door(int x, int y, int z, int facing, boolean rightHinge) {
            requests.add("door " + x + "," + y + "," + z + " " + facing + " " + rightHinge);
        }

        @Override
        public void stele(int x, int y, int z, int facing, String inscriptionId, boolean disc) {
            requests.add("stele " + x + "," + y + "," + z + " " + facing + " " + inscriptionId + " " + disc);
        }
    }

    private static void assertChunksDrawTheWhole(int planId, int[] params, long seed) {
        Plan plan = Plans.get(planId);
        // bounds gives the six-int box in the Recorder's order, and it is used both for the whole
        // draw and to tile the chunks.
        int[] b = plan.bounds(params);
        Map<String, Integer> whole = new TreeMap<>();
        List<String> wholeRequests = new ArrayList<>();
        // The same seed is used for the whole and the chunked draws, so their random choices can
        // agree.
        plan.draw(new Draft(new Recorder(b, whole, wholeRequests), seed), params);

        Map<String, Integer> chunked = new TreeMap<>();
        List<String> chunkedRequests = new ArrayList<>();
        // floorDiv rounds down, so a box starting at x = -24 begins at chunk -2, which covers -32
        // to -17 and is clipped to -24 to -17; plain division would give chunk -1 and skip those
        // columns.
        for (int cx = Math.floorDiv(b[0], 16); cx <= Math.floorDiv(b[3], 16); cx++) {
            for (int cz = Math.floorDiv(b[2], 16); cz <= Math.floorDiv(b[5], 16); cz++) {
                // Each chunk keeps the full y range, and its x and z span is clipped to the plan
                // bounds.
                int[] chunk = {Math.max(b[0], cx * 16), b[1], Math.max(b[2], cz * 16),
                        Math.min(b[3], cx * 16 + 15), b[4], Math.min(b[5], cz * 16 + 15)};
                plan.draw(new Draft(new Recorder(chunk, chunked, chunkedRequests), seed), params);
            }
        }
        // A plan that drew nothing would match trivially.
        assertFalse(whole.isEmpty());
        // The union of both key sets catches a cell drawn by only one side, since Objects.equals
        // of a material and null is false.
        Set<String> cells = new TreeSet<>(whole.keySet());
        cells.addAll(chunked.keySet());
        cells.removeIf(cell -> Objects.equals(whole.get(cell), chunked.get(cell)));
        // TreeSet order keeps the first reported mismatch the same from run to run.
        assertTrue(cells.isEmpty(), () -> cells.size() + " cells differ, first " + cells.iterator().next()
                + ": whole " + whole.get(cells.iterator().next()) + ", chunked " + chunked.get(cells.iterator().next()));
        // Sorting ignores the order in which chunks are visited, while comparing lists rather than
        // sets still catches a request that is issued twice by two chunks or lost.
        List<String> wholeSorted = wholeRequests.stream().sorted().toList();
        List<String> chunkedSorted = chunkedRequests.stream().sorted().toList();
        assertTrue(wholeSorted.equals(chunkedSorted), () -> "requests differ: " + wholeSorted.size() + " whole, "
                + chunkedSorted.size() + " chunked");
    }

    @Test
    void solidityIsReadOnlyInsideTheCanvas() {
        Map<String, Integer> blocks = new TreeMap<>(Map.of("15,0,0", 1, "16,0,0", 1));
        // Cells at x = 15 and x = 16 both hold material 1, but the canvas ends at x = 15.
        Draft draft = new Draft(new Recorder(new int[] {0, 0, 0, 15, 15, 15}, blocks, new ArrayList<>()), 0L);
        assertTrue(draft.solid(15, 0, 0));
        // The Recorder would report 16 as solid, so the false must come from Draft checking the
        // box first.
        assertFalse(draft.solid(16, 0, 0));
    }

    @Test
    void towerDrawsTheSameChunkByChunk() {
        assertChunksDrawTheWhole(Plans.TOWER, new int[] {40, 700, -24, 0}, 12345L);
        // Chunk borders that cut the summit's outer wall, the portal's pillars and the approach's fill.
        assertChunksDrawTheWhole(Plans.TOWER, new int[] {0, 700, 0, 0}, 12345L);
        // A negative centre makes chunk borders fall where floorDiv and plain division differ.
        assertChunksDrawTheWhole(Plans.TOWER, new int[] {-300, 650, 180, 0}, 12345L);
        // x and z of 15 sit on the last column of chunk 0, so the plan straddles a chunk border
        // right at its centre.
        assertChunksDrawTheWhole(Plans.TOWER, new int[] {15, 700, 15, 0}, 12345L);
    }

    @Test
    void castleDrawsTheSameChunkByChunk() {
        assertChunksDrawTheWhole(Plans.CASTLE, new int[] {-300, 650, 180, 0}, 99L);
    }

    @Test
    void castleIslesStayOutOfTheCornerTowers() {
        // Centre x and z are 0, so the four corner drums lie symmetrically around the origin.
        int[] params = {0, 650, 0, 600};
        Plan plan = Plans.get(Plans.CASTLE);
        Map<String, Integer> whole = new TreeMap<>();
        plan.draw(new Draft(new Recorder(plan.bounds(params), whole, new ArrayList<>()), 3L), params);
        // A corner drum: radius 10 (with its bands) around (±58, ±58), from y - 14 to y + 44 of the
        // platform surface y. Material 4 is the isle disc.
        int y = params[1] + CastlePlan.LIFT;
        List<String> inDrums = new ArrayList<>();
        whole.forEach((cell, mat) -> {
            String[] p = cell.split(",");
            // Math.abs folds all four corners onto the drum at (+58, +58); HALF - 2 gives the 58
            // named above.
            int du = Math.abs(Integer.parseInt(p[0])) - (CastlePlan.HALF - 2);
            int dy = Integer.parseInt(p[1]) - y;
            int dv = Math.abs(Integer.parseInt(p[2])) - (CastlePlan.HALF - 2);
            // 10.5 squared is 110.25, so integer offsets out to radius 10 are counted: du = 10 and
            // dv = 0 gives 100.
            if (mat == 4 && du * du + dv * dv <= 10.5 * 10.5 && dy >= -14 && dy <= 44) inDrums.add(cell);
        });
        assertTrue(inDrums.isEmpty(), () -> inDrums.size() + " isle cells in corner drums, first " + inDrums.get(0));
    }
}
