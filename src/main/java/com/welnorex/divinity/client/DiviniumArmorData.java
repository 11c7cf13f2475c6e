package com.welnorex.divinity.client;

import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * The relief data read from {@code divinium_armor/v93_2.bin}.
 *
 * <p>After the {@code DVA2} magic the file holds three counted sections back to back:<br>
 * the relief quads (slot and bone bytes, then {@link #QUAD} floats);<br>
 * the radiance puffs (slot, bone, sprite and speed bytes, then 8 floats);<br>
 * then the anchor runs (one float each), indexed like the fx anchors.</p>
 *
 * <p>A file that is missing, short or malformed leaves every bucket empty, so the Divinium armour
 * draws bare instead of failing.</p>
 */
final class DiviniumArmorData {
    static final ResourceLocation LOCATION = ResourceLocation.fromNamespaceAndPath("divinity", "divinium_armor/v93_2.bin");

    /** Four corners of x y z u v, then the outward normal. */
    static final int QUAD = 23;

    /**
     * x y z, the direction the puff drifts along, its run, its phase, its speed and its sprite cell.
     */
    static final int PUFF = 10;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One shared empty array stands for every bucket with nothing in it, so lookups never return
     * null.
     */
    private static final float[] NONE = new float[0];

    /** Buckets are keyed by slot on {@code 0..3} and bone on {@code 0..5}. */
    private static final int SLOTS = 4;
    private static final int BONES = 6;

    private static float[][] relief = empty();
    private static float[][] puffs = empty();
    private static float[] anchorRuns = NONE;

    private DiviniumArmorData() {
    }

    /**
     * Builds 24 buckets (4 slots times 6 bones), each pointing at NONE.
     */
    private static float[][] empty() {
        float[][] out = new float[SLOTS * BONES][];
        Arrays.fill(out, NONE);
        return out;
    }

    /** The relief quads of one bone within a slot, in file order. */
    static float[] relief(int slot, int bone) {
        // The bucket index is slot * 6 + bone, so slot 1, bone 2 reads bucket 8. A slot or bone
        // outside its range reads the wrong bucket or throws.
        return relief[slot * BONES + bone];
    }

    static float[] puffs(int slot, int bone) {
        return puffs[slot * BONES + bone];
    }

    /** @return the run length at a fx anchor, {@code -1} when it stands out of range. */
    static float anchorRun(int index) {
        // The index must not be negative. Only indices past the end are answered with -1.
        return index < anchorRuns.length ? anchorRuns[index] : -1F;
    }

    /** Read the file in. Anything wrong leaves the Divinium armour drawn bare. */
    static void load(ResourceManager resources) {
        // The new data is built in locals, so a read that fails partway never leaves a half-filled
        // set in the live fields.
        float[][] newRelief = empty();
        float[][] newPuffs = empty();
        float[] newRuns = NONE;
        try {
            Resource resource = resources.getResourceOrThrow(LOCATION);
            try (InputStream raw = resource.open();
                 DataInputStream in = new DataInputStream(raw)) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (magic[0] != 'D' || magic[1] != 'V' || magic[2] != 'A' || magic[3] != '2') {
                    throw new IOException("not a V93.2 armour file");
                }
                // A negative count throws while sizing the arrays. It is caught below as a
                // RuntimeException, and the armour is then drawn bare.
                int quads = in.readInt();
                int[] count = new int[SLOTS * BONES];
                float[][] all = new float[quads][];
                int[] at = new int[quads];
                for (int q = 0; q < quads; q++) {
                    // The slot and bone bytes are signed, and any pair outside 0..3 and 0..5
                    // rejects the whole file.
                    int key = key(in.readByte(), in.readByte());
                    float[] v = new float[QUAD];
                    for (int k = 0; k < QUAD; k++) {
                        v[k] = in.readFloat();
                    }
                    all[q] = v;
                    at[q] = key;
                    count[key]++;
                }
                newRelief = gather(all, at, count, QUAD);

                int n = in.readInt();
                count = new int[SLOTS * BONES];
                all = new float[n][];
                at = new int[n];
                for (int q = 0; q < n; q++) {
                    int key = key(in.readByte(), in.readByte());
                    // The sprite and speed bytes come before the floats in the file but are stored
                    // after them, at 9 and 8, to match the PUFF layout.
                    int sprite = in.readByte();
                    int speed = in.readByte();
                    float[] v = new float[PUFF];
                    for (int k = 0; k < 8; k++) {
                        v[k] = in.readFloat();
                    }
                    v[8] = speed;
                    v[9] = sprite;
                    all[q] = v;
                    at[q] = key;
                    count[key]++;
                }
                newPuffs = gather(all, at, count, PUFF);

                int anchors = in.readInt();
                newRuns = new float[anchors];
                for (int k = 0; k < anchors; k++) {
                    newRuns[k] = in.readFloat();
                }
                // Trailing bytes reject the file, as a short file does.
                if (in.read() != -1) {
                    throw new IOException("more than expected");
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read {}: the Divinium armour drawn without its relief and radiance", LOCATION, e);
            newRelief = empty();
            newPuffs = empty();
            newRuns = NONE;
        }
        // All swapped in one go, only once the whole file has been read.
        relief = newRelief;
        puffs = newPuffs;
        anchorRuns = newRuns;
    }

    /**
     * Maps a slot and bone to a bucket index. Any pair out of range rejects the file.
     */
    private static int key(int slot, int bone) throws IOException {
        if (slot < 0 || slot > 3 || bone < 0 || bone > 5) {
            throw new IOException("bad piece or bone: " + slot + ", " + bone);
        }
        return slot * BONES + bone;
    }

    /**
     * Two passes: count sizes each bucket, and fill tracks the next free record in it. For
     * example, a bucket of 3 quads gets 69 floats, and its third quad lands at offset 46. File
     * order is kept within a bucket.
     */
    private static float[][] gather(float[][] all, int[] at, int[] count, int stride) {
        float[][] out = new float[SLOTS * BONES][];
        int[] fill = new int[SLOTS * BONES];
        for (int k = 0; k < SLOTS * BONES; k++) {
            out[k] = count[k] == 0 ? NONE : new float[count[k] * stride];
        }
        for (int q = 0; q < all.length; q++) {
            System.arraycopy(all[q], 0, out[at[q]], fill[at[q]] * stride, stride);
            fill[at[q]]++;
        }
        return out;
    }
}
