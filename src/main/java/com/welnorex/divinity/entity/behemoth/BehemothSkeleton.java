/*
 * Builds, once when the class loads, a fixed model of a four-legged creature as a list of bones.
 * Each bone has a parent index, a rest offset, a pitch, yaw and roll in degrees, and axis-aligned
 * boxes in its own frame. The static block creates the bones in a set order and the build helpers
 * fill them, drawing shape noise from two seeded generators, so the same calls in the same order
 * give the same model on every run. The last step traces a tube from the mouth into the chest for
 * four lying poses. Each box the tube crosses moves to a shut child bone, and its carved pieces go
 * to an open child bone. Other code reads the result by index through the public id constants and
 * arrays, bone, boneCount and shellOf.
 */
package com.welnorex.divinity.entity.behemoth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Behemoth's skeleton: a tree of bones, each carrying axis-aligned
 * boxes in its own frame, built once when the class loads.
 */
public final class BehemothSkeleton {

	// -------------------------------------------------------------------------
	// Dimensions
	// -------------------------------------------------------------------------

	public static final float REFERENCE_HEIGHT = 1100.0F;
	public static final float TILE_BLOCKS = 128.0F;
	/**
	 * Height of the body bone above the root. With no rotation a hip sits at 675 - 70 = 605, and
	 * the shin, cannon and foot bones hang THIGH, SHIN and CANNON below their parents, so a foot
	 * origin lands at 605 - 620 = -15 before the hip's roll tilts the leg.
	 */
	public static final float BODY_Y = 675.0F;
	public static final float SOCKET_Y = -70.0F;
	public static final float THIGH = 270.0F;
	public static final float SHIN = 270.0F;
	public static final float CANNON = 80.0F;
	public static final float FOOT = 14.0F;
	/**
	 * Roll in degrees given to each hip, positive on the +x sockets and negative on the -x ones.
	 */
	public static final float SPLAY = 9.0F;
	// Hip sockets {x, z}: left front, right front, left hind, right hind.
	public static final float[][] SOCKETS = {{108, 205}, {-108, 205}, {108, -195}, {-108, -195}};

	/**
	 * Surface kinds for boxes. The sixteen constants fill a 4 by 4 grid of tile cells, one cell
	 * each, with tileX as column and tileY as row, both from 0 to 3.
	 */
	public enum Material {
		SKIN(0, 0), SKIN_FOLD(1, 0), HIDE(2, 0), BONE(3, 0),
		BONE_OLD(0, 1), FLESH(1, 1), RAW(2, 1), MAW(3, 1),
		GUM(0, 2), TEETH(1, 2), CLAW(2, 2), GILL(3, 2),
		VOID(0, 3), EYE(1, 3), SOCKET(2, 3), SCAR(3, 3);

		public final int tileX;
		public final int tileY;

		Material(int tileX, int tileY) {
			this.tileX = tileX;
			this.tileY = tileY;
		}
	}

	/**
	 * An axis-aligned box in its bone's frame. The add helpers set the two flags: box gives solid
	 * only, detail neither, glow both, and glowDetail glow only.
	 */
	public static final class Box {
		public final float x0;
		public final float y0;
		public final float z0;
		public final float x1;
		public final float y1;
		public final float z1;
		public final Material material;
		public final boolean glow;
		public final boolean solid;

		/**
		 * Takes the corners in either order and keeps the smaller as the 0 corner, so mirrored
		 * calls such as box(HEAD, side * 46, ..., side * 98, ...) with side -1, and petalBox with
		 * a negative s, need no sorting.
		 */
		Box(float ax, float ay, float az, float bx, float by, float bz, Material material, boolean glow, boolean solid) {
			x0 = Math.min(ax, bx);
			y0 = Math.min(ay, by);
			z0 = Math.min(az, bz);
			x1 = Math.max(ax, bx);
			y1 = Math.max(ay, by);
			z1 = Math.max(az, bz);
			this.material = material;
			this.glow = glow;
			this.solid = solid;
		}

		/**
		 * Largest of the three extents; a box 10 wide, 4 tall and 20 deep gives 20.
		 */
		public float size() {
			return Math.max(x1 - x0, Math.max(y1 - y0, z1 - z0));
		}
	}

	/**
	 * A node of the tree. parent is an index into the bone list, -1 only for the root, and always
	 * smaller than the bone's own index, because bone() appends and every parent passed is an
	 * existing index; restMatrix depends on that order. px, py, pz and the three angles give the
	 * rest transform relative to the parent, as built by restLocal.
	 */
	public static final class Bone {
		public final String name;
		public final int parent;
		public final float px;
		public final float py;
		public final float pz;
		public final float pitch;
		public final float yaw;
		public final float roll;
		/**
		 * Mutable within this class: add appends to it, and buildInside clears it and refills it
		 * with the uncarved boxes. boxes() hands out an unmodifiable view of this same list.
		 */
		final List<Box> boxes = new ArrayList<>();

		Bone(String name, int parent, float px, float py, float pz, float pitch, float yaw, float roll) {
			this.name = name;
			this.parent = parent;
			this.px = px;
			this.py = py;
			this.pz = pz;
			this.pitch = pitch;
			this.yaw = yaw;
			this.roll = roll;
		}

		public List<Box> boxes() {
			return Collections.unmodifiableList(boxes);
		}
	}

	// -------------------------------------------------------------------------
	// The tree
	// -------------------------------------------------------------------------

	private static final List<Bone> BONES = new ArrayList<>();

	/**
	 * State of next(). Each call advances it, so the shape depends on the exact number and order
	 * of next() calls across every build step; one inserted call changes everything built after
	 * it.
	 */
	private static long seed = 112922810867437L;
	/**
	 * State of rnd(), a separate stream, so the gill tatters and pustules, including the retries
	 * in pustules, leave the next() sequence untouched.
	 */
	private static long woundSeed = 510072212318L;

	// Boxes added to an organ bone are written in its parent's frame and
	// shifted into the bone's own frame.
	private static int shiftBone = -1;
	/**
	 * While shiftBone holds a bone index, add subtracts this offset from boxes written to that
	 * bone; -1 means no shift. Only one bone can be shifted at a time, so each organ must be
	 * closed by endOrgan before another starts.
	 */
	private static float shiftX;
	private static float shiftY;
	private static float shiftZ;

	/**
	 * Bone indices, assigned once in the static block in creation order.
	 */
	public static final int ROOT;
	public static final int BODY;
	public static final int TORSO;
	public static final int VOID_SHARDS;

	// -------------------------------------------------------------------------
	// The parts, by id
	// -------------------------------------------------------------------------

	public static final int[] GILLS = new int[6];
	/**
	 * Id arrays filled by the build methods; each length matches the loop that fills it, and
	 * FLAPS.length bounds its own loop.
	 */
	public static final int[] FLAPS = new int[10];
	public static final int[] HIPS = new int[4];
	public static final int[] THIGHS = new int[4];
	public static final int[] SHINS = new int[4];
	public static final int[] CANNONS = new int[4];
	public static final int[] FEET = new int[4];
	/**
	 * TOES[leg][toe]: legs in SOCKETS order, toes from -x to +x by splay.
	 */
	public static final int[][] TOES = new int[4][4];
	/**
	 * Indexed like SOCKETS, so only the hind legs are true. A true entry puts the knee cap on +z
	 * and the tendon strip on -z, and adds a spur to the shin.
	 */
	public static final boolean[] KNEE_FORWARD = {false, false, true, true};

	public static final int[] NECK = new int[6];
	/**
	 * Seven half-widths for six neck segments: segment i tapers from NECK_HALF[i] at its start to
	 * NECK_HALF[i + 1] at its end.
	 */
	private static final float[] NECK_HALF = {58, 50, 44, 40, 40, 44, 50};
	/**
	 * Thirteen slots for the 8 and 5 eyes placed by the two eyes() calls; eyeCount is the next
	 * free slot.
	 */
	public static final int[] EYES = new int[13];
	private static int eyeCount;
	public static final int HEAD;
	public static final int PETAL_TOP;
	public static final int PETAL_BOTTOM;
	public static final int PETAL_LEFT;
	public static final int PETAL_RIGHT;
	public static final int[] THROAT_RINGS = new int[2];
	public static final int[] TENDRILS = new int[3];
	/**
	 * Seven tail segments, each a child of the one before and the first a child of BODY.
	 */
	public static final int[] TAIL = new int[7];

	// The swallow path: for each point, the bone it rides and {x, y, z, radius}
	// in that bone's frame, from the mouth down into the chest.
	public static final int[] WAY_BONE = new int[13];
	/**
	 * Filled by buildInside; entry i pairs with WAY_BONE[i].
	 */
	public static final float[][] WAY = new float[13][];

	// The chest room in the torso frame: centre x, y, z, then radii.
	public static final float[] CHEST = {0, 40, 80, 95, 105, 150};
	/**
	 * {x, y, z, radius} in the torso frame, centred at the same point as CHEST.
	 */
	public static final float[] HEART = {0, 40, 80, 24};
	public static final float[] CLEFT = {7, 18};
	public static final float[] CORE = {0, 40, 86, 5};

	/**
	 * Filled by buildInside: entry k is a carved bone, and the same k in SHELL_SHUT and SHELL_OPEN
	 * holds its two added children; unused entries are -1.
	 */
	public static final int[] SHELLED = new int[24];
	public static final int[] SHELL_SHUT = new int[24];
	public static final int[] SHELL_OPEN = new int[24];

	public static final int THROAT_PLUG;
	/**
	 * Extra yaw in degrees that lyingYaw adds per pose.
	 */
	public static final float LYING_NECK_DROOP = 1.0F;
	public static final float LYING_HEAD_DROOP = 1.0F;
	public static final float LYING_NECK_RAISE = 4.5F;
	/**
	 * The first LYING_RAISED neck segments, 0 to 2, also have LYING_NECK_RAISE taken off when a
	 * pose is raised.
	 */
	public static final int LYING_RAISED = 3;
	public static final int RIFT;
	public static final int WOUND;

	/**
	 * The four rot lump bones, in the order of the lumps table in buildTorso.
	 */
	public static final int[] ROT = new int[4];
	// Eye clusters: first index into EYES and how many.
	public static final int[][] EYE_CLUSTERS = {{0, 8}, {8, 5}};
	// The neck segment each cluster sits on.
	public static final int[] EYE_CLUSTER_NECK = {2, 3};
	/**
	 * One tatter bone per gill sac, in the same order as GILLS.
	 */
	public static final int[] GILL_TATTERS = new int[6];
	/**
	 * Twelve slots for the 4 + 3 + 3 + 2 pustules of the four lumps; pustuleCount is the next free
	 * slot.
	 */
	public static final int[] PUSTULES = new int[12];
	// The lump each pustule grows from.
	public static final int[] PUSTULE_LUMP = new int[12];
	private static int pustuleCount;

	// Body sections: z, half-width, bottom y, top y.
	private static final float[][] SECTIONS = {
			{-292, 66, -42, 46},
			{-245, 110, -86, 98},
			{-172, 126, -106, 128},
			{-92, 131, -116, 172},
			{-12, 135, -122, 222},
			{68, 139, -124, 258},
			{148, 145, -120, 236},
			{220, 140, -110, 170},
			{276, 112, -86, 96},
			{306, 70, -54, 42}
	};
	// Skull sections: z, half-width, bottom y, top y.
	private static final float[][] SKULL = {
			{-132, 64, 26, 118},
			{-96, 108, -18, 170},
			{-40, 132, -52, 192},
			{20, 134, -82, 176},
			{74, 124, -98, 136},
			{118, 110, -94, 104},
			{150, 92, -76, 84}
	};

	/**
	 * Length of each mouth petal along its z; from this length on, petalBreadth and petalThickness
	 * stay at their minimum of 8.
	 */
	private static final float PETAL_LENGTH = 190;

	private static final float CARVE_MARGIN = 3.0F;

	// Rest matrices per bone for each lying pose; only set while buildInside runs.
	private static List<float[][]> variants;

	// -------------------------------------------------------------------------
	// Build
	// -------------------------------------------------------------------------

	static {
		// Creation order matters twice: a parent must exist before its children, and each build
		// step consumes next() values in turn, so moving a step reshapes everything after it.
		ROOT = bone("root", -1, 0, 0, 0, 0, 0, 0);
		BODY = bone("body", ROOT, 0, BODY_Y, 0, 0, 0, 0);
		TORSO = bone("torso", BODY, 0, 0, 0, 0, 0, 0);
		// Sits at the torso's origin with no rotation, so its boxes are written in torso
		// coordinates.
		WOUND = bone("wound", TORSO, 0, 0, 0, 0, 0, 0);
		// Placed on top of the body at z 110, since section(z)[2] is the top height; buildVoid
		// shifts its boxes so they can still be given in torso coordinates.
		RIFT = bone("rift", TORSO, -32, section(110)[2], 110, 0, 0, 0);
		buildTorso();
		// Created after buildTorso, so its index follows all the spine, rot and pustule bones made
		// there.
		VOID_SHARDS = bone("void_shards", TORSO, -32, 262, 95, 0, 0, 0);
		buildVoid();
		buildGillsAndFlaps();
		buildLegs();
		buildNeck();
		// Sits 92 past the start of the last neck segment, the same spacing as the segments,
		// tipped by -40 degrees of pitch.
		HEAD = bone("head", NECK[5], 0, 0, 92, -40, 0, 0);
		PETAL_TOP = bone("petal_top", HEAD, 0, 28, 140, 0, 0, 0);
		PETAL_BOTTOM = bone("petal_bottom", HEAD, 0, -28, 140, 0, 0, 0);
		PETAL_LEFT = bone("petal_left", HEAD, 44, 0, 140, 0, 0, 0);
		PETAL_RIGHT = bone("petal_right", HEAD, -44, 0, 140, 0, 0, 0);
		THROAT_PLUG = bone("throat_plug", HEAD, 0, 0, 128, 0, 0, 0);
		buildHead();
		buildTail();
		// Must come last: it carves every box made above and appends the shell bones.
		buildInside();
	}

	private BehemothSkeleton() {
	}

	// Half-width, bottom and top of the body at z: a Catmull-Rom curve
	// through SECTIONS, clamped past the ends.
	public static float[] section(float z) {
		// Returns {half-width, bottom, top}. The search leaves i on the segment with
		// SECTIONS[i][0] < z <= SECTIONS[i + 1][0], which needs the table sorted by z, and the
		// outer control points are clamped at the ends. For z = 28, i = 4 and t = 0.5, and the
		// half-width from 131, 135, 139 and 145 comes to 0.5 * (270 + 4 - 0.5 + 0.25) = 136.875.
		// For z = -12, i = 3 and t = 1, which gives row 4 exactly.
		int last = SECTIONS.length - 1;
		if (z <= SECTIONS[0][0]) {
			return new float[]{SECTIONS[0][1], SECTIONS[0][2], SECTIONS[0][3]};
		}
		if (z >= SECTIONS[last][0]) {
			return new float[]{SECTIONS[last][1], SECTIONS[last][2], SECTIONS[last][3]};
		}
		int i = 0;
		while (z > SECTIONS[i + 1][0]) {
			i++;
		}
		float[] p0 = SECTIONS[Math.max(0, i - 1)];
		float[] p1 = SECTIONS[i];
		float[] p2 = SECTIONS[i + 1];
		float[] p3 = SECTIONS[Math.min(last, i + 2)];
		float t = (z - p1[0]) / (p2[0] - p1[0]);
		float[] out = new float[3];
		for (int k = 0; k < 3; k++) {
			float a = p0[k + 1];
			float b = p1[k + 1];
			float c = p2[k + 1];
			float d = p3[k + 1];
			out[k] = 0.5F * (2 * b + (c - a) * t + (2 * a - 5 * b + 4 * c - d) * t * t + (3 * b - a - 3 * c + d) * t * t * t);
		}
		return out;
	}

	// -------------------------------------------------------------------------
	// Torso
	// -------------------------------------------------------------------------

	private static void buildTorso() {
		// Skin slabs along the body, each as wide and tall as its section.
		int slabs = 18;
		float from = SECTIONS[0][0];
		float to = SECTIONS[SECTIONS.length - 1][0];
		// The span -292 to 306 gives a step of 598 / 18, about 33.2. hz is 7 more than half a
		// step, so each slab reaches past the boundaries it shares with its neighbours.
		float step = (to - from) / slabs;
		for (int i = 0; i < slabs; i++) {
			float cz = from + (i + 0.5F) * step;
			float[] s = section(cz);
			float hz = step * 0.5F + 7;
			rounded(TORSO, 0, (s[1] + s[2]) * 0.5F, cz, s[0], (s[2] - s[1]) * 0.5F, hz, Material.SKIN);
		}
		rounded(TORSO, 0, -132, 10, 100, 26, 150, Material.SKIN_FOLD);
		for (float[] s : SOCKETS) {
			// A bulge over each hip socket, pushed 2% further out than the socket's x.
			rounded(TORSO, s[0] * 1.02F, -60, s[1], 48, 62, 64, Material.SKIN_FOLD);
		}
		// Folds along the flanks.
		for (int side = -1; side <= 1; side += 2) {
			for (int f = 0; f < 4; f++) {
				// Positive side is +x. The -x side starts 40 further toward +z, so the folds on
				// the two flanks do not line up.
				float z0 = -230 + f * 120 + (side > 0 ? 0 : 40);
				float z1 = z0 + 70 + next(40.0F);
				float zc = (z0 + z1) * 0.5F;
				float[] s = section(zc);
				float y = -40 + f * 9 - next(20.0F);
				float x = side * (s[0] - 2);
				box(TORSO, x, y - 7, z0, x + side * 10, y + 3, z1, Material.SKIN_FOLD);
			}
		}
		// Four plates stepping toward +z by 18, each 8 narrower and 8 higher than the one before.
		for (int p = 0; p < 4; p++) {
			float z = 228 + p * 18;
			box(TORSO, -34 + p * 4, -124 + p * 8, z, 34 - p * 4, -100 + p * 8, z + 14, Material.BONE);
		}
		// Spines down the back, tallest over the hump; every fifth is broken.
		int count = 21;
		float[] spineZ = new float[count];
		float[] spineBase = new float[count];
		float[] spineH = new float[count];
		float[] spineLean = new float[count];
		boolean[] spineBroken = new boolean[count];
		for (int i = 0; i < count; i++) {
			float z = -262 + i * 27;
			float top = section(z)[2];
			// hump rises from 0 at z = -262 to 1 at z = 38 and then falls again. It sets the spine
			// height between 34 and 210 before the random factor of 0.78 to 1.12.
			double hump = Math.sin(Math.PI * Math.max(0, Math.min(1, (z + 262) / 600)));
			float h = (float) (34 + 176 * Math.pow(hump, 1.8)) * (0.78F + next(0.34F));
			// i % 5 == 3 breaks spines 3, 8, 13 and 18.
			boolean broken = i % 5 == 3;
			if (broken) {
				h *= 0.45F;
			}
			// A negative pitch tips each spine toward -z, more over the hump.
			float lean = -16 - next(14.0F) - (float) (12 * hump);
			// Java evaluates the arguments left to right, so the three next() calls here always
			// run in the same order.
			int spike = bone("spine" + i, TORSO, next(6.0F) - 3, top - 10, z, lean, 0, next(8.0F) - 4);
			spike(spike, h, 9 + (float) (3 * hump), broken, Material.BONE_OLD);
			spineZ[i] = z;
			spineBase[i] = top - 10;
			spineH[i] = h;
			spineLean[i] = lean;
			spineBroken[i] = broken;
		}
		// Webbing between neighbouring tall, whole spines.
		for (int i = 0; i < count - 1; i++) {
			// Webs only pairs where both spines are whole and the first is at least 90 tall, and
			// skips about 22% of those by chance.
			if (spineBroken[i] || spineBroken[i + 1] || spineH[i] < 90 || next(1.0F) < 0.22F) {
				continue;
			}
			float high = Math.min(spineH[i], spineH[i + 1]) * (0.4F + next(0.35F));
			// shift is sin(lean) times the band's mid height, which is the z offset of a spine
			// pitched by lean at that height, so each band slides toward -z with the spines it
			// joins; up scales its height the same way.
			double lean = Math.toRadians((spineLean[i] + spineLean[i + 1]) * 0.5F);
			float back = (float) -Math.sin(lean);
			float up = (float) Math.cos(lean);
			float base = Math.max(spineBase[i], spineBase[i + 1]) - 6;
			int bands = 3;
			for (int k = 0; k < bands; k++) {
				if (k == 1 && next(1.0F) < 0.3F) {
					continue;
				}
				float t0 = high * k / bands;
				// The top band is cut to 70 to 100% of its share, and band 1 may be dropped above,
				// leaving a gap.
				float t1 = high * (k + 1) / bands * (k == bands - 1 ? 0.7F + next(0.3F) : 1);
				float mid = (t0 + t1) * 0.5F;
				float shift = -back * mid;
				detail(TORSO, -2.5F, base + t0 * up, spineZ[i] + shift + 3, 2.5F, base + t1 * up,
						spineZ[i + 1] + shift - 3, Material.HIDE);
			}
		}
		// Smaller spines on both sides at 48% of the half-width, rolled outward by 25 to 40
		// degrees. The "l" names are on the +x side, and each spine with i % 4 == 2 is broken.
		for (int side = -1; side <= 1; side += 2) {
			for (int i = 0; i < 8; i++) {
				float z = -150 + i * 46 + next(14.0F);
				float[] s = section(z);
				float x = side * s[0] * 0.48F;
				float top = s[2] - 12 - Math.abs(x) * 0.25F;
				int spike = bone("spine_side" + (side > 0 ? "l" : "r") + i, TORSO, x, top, z, -10 - next(15.0F),
						0, -side * (25 + next(15.0F)));
				spike(spike, 26 + next(34.0F), 6, i % 4 == 2, Material.BONE_OLD);
			}
		}
		// Plates on the back, alternating between +x and -x.
		for (int i = 0; i < 9; i++) {
			float z = -60 + i * 30;
			float x = (i % 2 == 0 ? 1 : -1) * (30 + next(30.0F));
			float top = section(z)[2];
			rounded(TORSO, x, top - 6, z, 18 + next(8.0F), 8, 16 + next(8.0F), Material.BONE_OLD);
		}
		// The wound in the left flank: raw flesh, ribs and torn edges.
		float[][] raw = {{-70, 86, -34, 100}, {-44, 64, -54, 120}, {-88, 20, -10, 74}, {30, 104, 0, 86}};
		// Each row is {z0, z1, y0, y1}. The patch sits at the +x skin, using the narrower of the
		// two ends' half-widths.
		for (float[] r : raw) {
			float hx = Math.min(section(r[0])[0], section(r[1])[0]);
			glow(WOUND, hx - 8, r[2], r[0], hx + 2, r[3], r[1], Material.RAW);
		}
		for (int r = 0; r < 6; r++) {
			float z = -62 + r * 28 + next(6.0F);
			float hx = section(z)[0];
			float y = 122 - next(10.0F);
			// Ribs 2 and 4 are short, with 2 and 3 segments, and their last segment is only 7 deep
			// and starts 16 higher. Each segment reaches 44 to 52 down, the next starts 6 above
			// its bottom and 7 toward -z, and bulge pushes the middle segments outward.
			int segments = r == 2 ? 2 : r == 4 ? 3 : 4;
			float[] bulge = {3, 9, 11, 6};
			for (int k = 0; k < segments; k++) {
				float y1 = y - 44 - next(8.0F);
				float zk = z - k * 7;
				boolean end = k == segments - 1 && segments < 4;
				box(WOUND, hx - 6, end ? y1 + 16 : y1, zk, hx + bulge[k], y, zk + (end ? 7 : 11), Material.BONE);
				y = y1 + 6;
			}
		}
		// Torn skin edges above and below the opening, their heights wandering by sine terms.
		for (int e = 0; e < 9; e++) {
			float z = -96 + e * 24 + next(8.0F);
			float hx = section(z)[0];
			float top = 104 + (float) Math.sin(e * 0.9F) * 14 + next(10.0F);
			box(WOUND, hx - 4, top, z, hx + 7 + next(4.0F), top + 16 + next(14.0F), z + 18 + next(12.0F),
					Material.SKIN_FOLD);
			float low = -44 - (float) Math.sin(e * 1.3F) * 12 - next(10.0F);
			box(WOUND, hx - 4, low - 16 - next(14.0F), z, hx + 7 + next(4.0F), low, z + 16 + next(12.0F),
					Material.SKIN_FOLD);
		}
		// Upright edges closing the front and back of the opening.
		for (int e = 0; e < 2; e++) {
			float z = e == 0 ? -104 : 98;
			float hx = section(z)[0];
			box(WOUND, hx - 4, -40 + next(20.0F), z, hx + 8, 90 + next(20.0F), z + 14, Material.SKIN_FOLD);
		}
		// Strands hanging below the wound.
		for (int d = 0; d < 5; d++) {
			float z = -70 + d * 32 + next(10.0F);
			float hx = section(z)[0];
			detail(WOUND, hx - 2, -90 - next(40.0F), z, hx + 4, -50, z + 4, Material.RAW);
		}
		// Rot lumps on the right flank, each with a socket and pustules.
		float[][] lumps = {{-150, 10, 34}, {-112, -40, 28}, {-190, -30, 24}, {-128, 46, 20}};
		// Each lump is {z, y, size}, set into the -x flank. organ puts the lump bone at the lump's
		// centre and shifts the two boxes written next, so they are given in torso coordinates and
		// land around the bone's origin; endOrgan ends the shift before the pustule bones are
		// added.
		int[] pustules = {4, 3, 3, 2};
		for (int k = 0; k < lumps.length; k++) {
			float[] l = lumps[k];
			float hx = section(l[0])[0];
			int lump = organ("rot" + k, TORSO, -hx - l[2] * 0.35F, l[1], l[0]);
			ROT[k] = lump;
			rounded(lump, -hx - l[2] * 0.35F, l[1], l[0], l[2] * 0.6F, l[2], l[2] * 1.2F, Material.FLESH);
			box(lump, -hx - l[2] * 0.95F - 1, l[1] - 5, l[0] - 5, -hx - l[2] * 0.95F + 6, l[1] + 5, l[0] + 5,
					Material.SOCKET);
			endOrgan();
			pustules(lump, l[2], pustules[k], k);
		}
		for (int d = 0; d < 6; d++) {
			float z = -200 + d * 20;
			float hx = section(z)[0];
			detail(TORSO, -hx - 6, -110 - next(50.0F), z, -hx + 2, -60, z + 5, Material.FLESH);
		}
		// Five scars across the top, near the front.
		for (int s = 0; s < 5; s++) {
			float z = 120 + s * 26;
			float top = section(z)[2];
			box(TORSO, -70 + s * 9, top - 4, z, 40 + s * 5, top + 4, z + 5, Material.SCAR);
		}
	}

	// The glowing rift down the back and the shards floating above it.
	private static void buildVoid() {
		// RIFT already exists, so its shift is set by hand, the same way organ would set it. The
		// nine glowing boxes are written in torso coordinates and follow the top of the body from
		// z 20 to 184, their centre x drifting by up to 7 at each step.
		float x = -32;
		Bone rift = BONES.get(RIFT);
		shiftBone = RIFT;
		shiftX = rift.px;
		shiftY = rift.py;
		shiftZ = rift.pz;
		for (int i = 0; i < 9; i++) {
			float z = 20 + i * 18;
			float top = section(z)[2];
			float w = 7 + next(9.0F);
			glow(RIFT, x - w, top - 8, z, x + w, top + 7, z + 20, Material.VOID);
			x += next(14.0F) - 7;
		}
		endOrgan();
		// Each shard is {x, y, z, size}: a cube of that size in the VOID_SHARDS frame, added after
		// endOrgan so no shift applies.
		float[][] shards = {
				{0, 40, 0, 16},
				{26, 80, 22, 12},
				{-28, 112, -24, 10},
				{18, 140, -14, 8},
				{-10, 168, 18, 6}
		};
		for (float[] s : shards) {
			float h = s[3] * 0.5F;
			glowDetail(VOID_SHARDS, s[0] - h, s[1] - h, s[2] - h, s[0] + h, s[1] + h, s[2] + h, Material.VOID);
		}
	}

	// -------------------------------------------------------------------------
	// Gills and flaps
	// -------------------------------------------------------------------------

	private static void buildGillsAndFlaps() {
		// Sacs are {x, z} pairs under the belly. Each gets three glowing slices splitting -hz to
		// hz in thirds; with hz 40 they span -40 to -13.3, -13.3 to 13.3 and 13.3 to 40. The
		// middle slice is full size and 4 lower, the outer two at 78%.
		float[][] sacs = {{62, -110}, {-62, -110}, {66, -10}, {-66, -10}, {60, 90}, {-60, 90}};
		for (int i = 0; i < 6; i++) {
			float[] s = sacs[i];
			int sac = bone("gill" + i, TORSO, s[0], -128, s[1], 0, 0, 0);
			GILLS[i] = sac;
			float hx = 32 + next(6.0F);
			float hz = 40 + next(6.0F);
			for (int k = -1; k <= 1; k++) {
				float size = k == 0 ? 1 : 0.78F;
				sliceGlow(sac, 0, -28 - (k == 0 ? 4 : 0), hz * (k * 2 - 1) / 3, hz * (k * 2 + 1) / 3,
						hx * size, 30 * size, Material.GILL);
			}
			roundedGlow(sac, 0, -60, 0, 18, 10, 22, Material.GILL);
		}
		// Tatters hanging under each gill sac.
		for (int i = 0; i < 6; i++) {
			int tatters = bone("gill_tatters" + i, TORSO, sacs[i][0], -150, sacs[i][1], 0, 0, 0);
			GILL_TATTERS[i] = tatters;
			for (int t = 0; t < 6; t++) {
				// Uses rnd, so changes to the tatters do not move the next() stream.
				float tx = rnd(52.0F) - 26;
				float tz = rnd(64.0F) - 32;
				float length = 26 + rnd(40.0F);
				float half = 3 + rnd(4.0F);
				// Tatters 2 and 5 are GILL, the rest RAW; even ones are thin in z, odd ones thin
				// in x.
				Material m = t % 3 == 2 ? Material.GILL : Material.RAW;
				if (t % 2 == 0) {
					detail(tatters, tx - half, -length, tz - 1.2F, tx + half, 4, tz + 1.2F, m);
				} else {
					detail(tatters, tx - 1.2F, -length, tz - half, tx + 1.2F, 4, tz + half, m);
				}
			}
		}
		// Skin flaps hanging from the belly and flanks.
		for (int i = 0; i < FLAPS.length; i++) {
			float z = -200 + i * 46 + next(16.0F);
			float[] s = section(z);
			boolean flank = i % 3 == 1;
			// i % 3 == 1 picks flank flaps near the side, the rest hang near the midline, and
			// parity picks the side. next() is only called for midline flaps, so changing which
			// flaps are on the flank shifts every later value.
			float x = flank ? (i % 2 == 0 ? 1 : -1) * (s[0] - 18) : (i % 2 == 0 ? 1 : -1) * (12 + next(36.0F));
			float y = flank ? s[1] + 40 : s[1] + 6;
			int flap = bone("flap" + i, TORSO, x, y, z, 0, next(30.0F) - 15, 0);
			FLAPS[i] = flap;
			float h = 60 + next(80.0F);
			float half = 12 + next(10.0F);
			detail(flap, -half, -h * 0.6F, -2.5F, half, 0, 2.5F, Material.SKIN_FOLD);
			detail(flap, -half * 0.7F, -h * 0.85F, -2, half * 0.55F, -h * 0.58F, 2, Material.SKIN_FOLD);
			detail(flap, -half * 0.35F, -h, -1.5F, half * 0.15F, -h * 0.83F, 1.5F, Material.SKIN_FOLD);
		}
	}

	// -------------------------------------------------------------------------
	// Legs
	// -------------------------------------------------------------------------

	private static void buildLegs() {
		// Each leg is a chain: hip, thigh, shin, cannon, foot, toes. The hip's roll leans the leg,
		// which hangs along -y, away from the midline. The thigh shares the hip's origin, and each
		// later bone sits THIGH, SHIN or CANNON below its parent.
		String[] names = {"lf", "rf", "lh", "rh"};
		for (int i = 0; i < 4; i++) {
			boolean forward = KNEE_FORWARD[i];
			float knee = forward ? 1 : -1;
			float side = SOCKETS[i][0] > 0 ? 1 : -1;
			int hip = bone("hip_" + names[i], BODY, SOCKETS[i][0], SOCKET_Y, SOCKETS[i][1], 0, 0, side * SPLAY);
			HIPS[i] = hip;
			int thigh = bone("thigh_" + names[i], hip, 0, 0, 0, 0, 0, 0);
			THIGHS[i] = thigh;
			rounded(thigh, 0, -60, 0, 36, 70, 38, Material.SKIN);
			box(thigh, -25, -170, -25, 25, -100, 25, Material.SKIN);
			box(thigh, -19, -250, -19, 19, -165, 19, Material.SKIN);
			rounded(thigh, 0, -268, 0, 27, 26, 28, Material.HIDE);
			// Knee cap on +z when knee is 1, on -z otherwise; the tendon strip below goes on the
			// opposite side.
			box(thigh, -12, -282, knee * 22, 12, -250, knee * 38, Material.BONE_OLD);
			box(thigh, -6, -240, -knee * 24, 6, -60, -knee * 14, Material.SKIN_FOLD);
			int shin = bone("shin_" + names[i], thigh, 0, -THIGH, 0, 0, 0, 0);
			SHINS[i] = shin;
			box(shin, -18, -130, -18, 18, -10, 18, Material.SKIN);
			box(shin, -14, -262, -14, 14, -120, 14, Material.SKIN);
			box(shin, -5, -250, knee * 13, 5, -40, knee * 21, Material.SKIN_FOLD);
			rounded(shin, 0, -270, 0, 19, 17, 20, Material.HIDE);
			if (forward) {
				// Only the forward-knee legs get a spur, at the shin's lower end, pitched 55
				// degrees.
				int spur = bone("spur_" + names[i], shin, 0, -262, -16, 55, 0, 0);
				spike(spur, 46, 6, false, Material.BONE_OLD);
			}
			int cannon = bone("cannon_" + names[i], shin, 0, -SHIN, 0, 0, 0, 0);
			CANNONS[i] = cannon;
			box(cannon, -12, -80, -12, 12, 0, 12, Material.HIDE);
			int foot = bone("foot_" + names[i], cannon, 0, -CANNON, 0, 0, 0, 0);
			FEET[i] = foot;
			rounded(foot, 0, -7, 4, 30, 7, 32, Material.HIDE);
			box(foot, -10, -14, -46, 8, -2, -24, Material.HIDE);
			box(foot, -6, -14, -58, 4, -6, -44, Material.CLAW);
			// Four clawed toes fanned out at the front of the foot.
			float[] splay = {-24, -8, 8, 24};
			for (int t = 0; t < 4; t++) {
				// Toes sit at x = splay * 0.9 and fan out by yaw = splay * 0.55: -13.2, -4.4, 4.4
				// and 13.2 degrees. The two middle toes are 36 long and the outer ones 28, each
				// with a 20-long claw beyond.
				int toe = bone("toe_" + names[i] + t, foot, splay[t] * 0.9F, -7, 28, 0, splay[t] * 0.55F, 0);
				TOES[i][t] = toe;
				float len = t != 1 && t != 2 ? 28 : 36;
				box(toe, -6, -7, 0, 6, 7, len, Material.HIDE);
				box(toe, -4.5F, -7, len, 4.5F, 4.2000003F, len + 20, Material.CLAW);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Neck
	// -------------------------------------------------------------------------

	private static void buildNeck() {
		// Six segments chained from BODY. The first sits 300 ahead and 18 up, each later one 92
		// ahead of its parent, and each is pitched by its curl in degrees, so the bends add up
		// along the chain.
		float[] curl = {18, 11, 8, 6, 4, 2};
		int parent = BODY;
		for (int i = 0; i < 6; i++) {
			float py = i == 0 ? 18 : 0;
			float pz = i == 0 ? 300 : 92;
			int seg = bone("neck" + i, parent, 0, py, pz, curl[i], 0, 0);
			NECK[i] = seg;
			float h0 = NECK_HALF[i];
			float h1 = NECK_HALF[i + 1];
			float hm = (h0 + h1) * 0.5F;
			// Two slices per segment, z -8 to 50 and 44 to 102, which overlap by 6 and reach 10
			// past the next segment's origin. For segment 0, h0 58, h1 50 and hm 54 give
			// half-widths 56 and 52, with half-heights 96% of those.
			slice(seg, 0, 0, -8, 50, (h0 + hm) * 0.5F, (h0 + hm) * 0.5F * 0.96F, Material.SKIN);
			slice(seg, 0, 0, 44, 102, (hm + h1) * 0.5F, (hm + h1) * 0.5F * 0.96F, Material.SKIN);
			// A spine on top of every segment.
			int spine = bone("neck_spine" + i, seg, 0, hm - 8, 40, -35 - next(15.0F), 0, 0);
			spike(spine, 24 + (5 - i) * 8 + next(12.0F), 7, i == 3, Material.BONE_OLD);
			// Skin folds under and along the sides.
			for (int w = 0; w < 3; w++) {
				float z = 8 + w * 30 + next(14.0F);
				float r = hm + 2;
				box(seg, -r * 0.8F, -r - 2, z, r * 0.8F, -r + 7, z + 6, Material.SKIN_FOLD);
				float side = w % 2 == 0 ? 1 : -1;
				box(seg, side * (r - 6), -r * 0.7F, z + 6, side * (r + 1), r * (0.1F + next(0.4F)), z + 11, Material.SKIN_FOLD);
			}
			// A fold hanging under the throat.
			box(seg, -hm * 0.55F, -hm - 20 - i * 2, 6, hm * 0.55F, -hm + 4, 86, Material.SKIN_FOLD);
			box(seg, -hm * 0.3F, -hm - 30 - i * 3, 20, hm * 0.3F, -hm - 16, 70, Material.SKIN_FOLD);
			parent = seg;
		}
		// Two eye clusters, one per side, each on its own neck segment.
		eyes(2, 1, new float[][]{{-14, 20, 10}, {6, 34, 8}, {-22, 46, 9}, {-2, 52, 12}, {14, 64, 7}, {-16, 70, 8}, {4, 80, 10}, {-8, 92, 6}});
		eyes(3, -1, new float[][]{{-6, 26, 9}, {12, 38, 7}, {-18, 50, 11}, {2, 60, 8}, {-10, 74, 7}});
	}

	// Eyes on one side of a neck segment, each {y, z, size}.
	private static void eyes(int neck, int side, float[][] at) {
		// Uses NECK_HALF at the segment's start, not its middle. Each eye is a glowing box 0.8 s
		// wide, s tall and s deep from its bone's origin. On +x it starts 3 inside the surface and
		// on -x it ends 3 inside; neck 3 with h 40 and s 9 gives x0 = -44.2, and the box runs to
		// -37.
		int seg = NECK[neck];
		float h = NECK_HALF[neck];
		for (float[] e : at) {
			float s = e[2];
			float x0 = side > 0 ? h - 3 : -h + 3 - s * 0.8F;
			int eye = bone("eye" + eyeCount, seg, x0, e[0], e[1], 0, 0, 0);
			EYES[eyeCount++] = eye;
			glowDetail(eye, 0, 0, 0, s * 0.8F, s, s, Material.EYE);
		}
	}

	// -------------------------------------------------------------------------
	// Head
	// -------------------------------------------------------------------------

	private static void buildHead() {
		// Each pair of SKULL rows becomes two slices, each using the row values at its own
		// midpoint (t 0.25 or 0.75) and padded 3 in z so neighbours overlap. For i = 0 and half 0,
		// hx = 64 + 44 * 0.25 = 75 and z runs -132 to -114, widened to -135 to -111. The rearmost
		// pair is SKIN_FOLD.
		for (int i = 0; i < SKULL.length - 1; i++) {
			float[] a = SKULL[i];
			float[] b = SKULL[i + 1];
			for (int half = 0; half < 2; half++) {
				float t0 = half * 0.5F;
				float t1 = t0 + 0.5F;
				float tm = (t0 + t1) * 0.5F;
				float hx = a[1] + (b[1] - a[1]) * tm;
				float bottom = a[2] + (b[2] - a[2]) * tm;
				float top = a[3] + (b[3] - a[3]) * tm;
				float z0 = a[0] + (b[0] - a[0]) * t0;
				float z1 = a[0] + (b[0] - a[0]) * t1;
				slice(HEAD, 0, (bottom + top) * 0.5F, z0 - 3, z1 + 3, hx, (top - bottom) * 0.5F,
						i == 0 ? Material.SKIN_FOLD : Material.SKIN);
			}
		}
		rounded(HEAD, 0, 90, 128, 112, 20, 30, Material.HIDE);
		rounded(HEAD, 0, 112, 92, 92, 16, 40, Material.BONE_OLD);
		for (int side = -1; side <= 1; side += 2) {
			// side * x mirrors each box to the other side, and Box reorders the corners.
			box(HEAD, side * 46, 22, 140, side * 98, 72, 156, Material.SOCKET);
			box(HEAD, side * 98, -12, 118, side * 116, 78, 158, Material.HIDE);
			box(HEAD, side * 40, -14, 128, side * 114, 22, 162, Material.HIDE);
			box(HEAD, side * 120, -84, 20, side * 142, 6, 116, Material.SKIN_FOLD);
			box(HEAD, side * 112, -104, 36, side * 132, -76, 100, Material.SKIN_FOLD);
			box(HEAD, side * 132, 40, -40, side * 137, 84, 10, Material.SCAR);
		}
		box(HEAD, -24, 40, 140, 24, 78, 160, Material.HIDE);
		// A scar down the top of the skull, with stitches across it.
		box(HEAD, -4, 186, -80, 4, 194, 40, Material.SCAR);
		// Stitches 4 long in z, spaced 18 apart along the scar and 30 wide across it.
		for (int s = 0; s < 7; s++) {
			box(HEAD, -15, 184, -74 + s * 18, 15, 193, -70 + s * 18, Material.SCAR);
		}
		box(HEAD, 70, -62, 50, 124, -56, 56, Material.SCAR);

		// Crown of horns: {x, y, z, pitch, roll, length}.
		float[][] crown = {
				{-104, 136, 10, -44, 24, 130},
				{-66, 170, -10, -56, 10, 200},
				{-24, 184, -26, -62, 2, 160},
				{24, 182, -22, -60, -4, 230},
				{66, 168, -6, -52, -12, 110},
				{106, 132, 14, -44, -26, 170},
				{-126, 96, -60, -32, 40, 96},
				{128, 90, -56, -30, -42, 126},
				{0, 160, -96, -76, 0, 140},
				{-52, 130, -112, -84, 18, 86},
				{54, 126, -108, -84, -16, 104}
		};
		// Each horn is {x, y, z, pitch, roll, length}; horns 1, 4, 7 and 10 are broken.
		for (int c = 0; c < crown.length; c++) {
			float[] k = crown[c];
			int horn = bone("crown" + c, HEAD, k[0], k[1], k[2], k[3], 0, k[4]);
			spike(horn, k[5], 14, c % 3 == 1, Material.BONE_OLD);
		}
		// Folds hanging under the jaw.
		box(HEAD, -74, -134, -40, 74, -90, 100, Material.SKIN_FOLD);
		box(HEAD, -50, -160, -10, 50, -128, 70, Material.SKIN_FOLD);
		box(HEAD, -24, -182, 10, 24, -156, 50, Material.SKIN_FOLD);
		rounded(THROAT_PLUG, 0, 0, 0, 66, 66, 26, Material.MAW);
		// Rings of teeth in the throat, narrowing inward.
		float[] ringZ = {170, 158};
		for (int r = 0; r < 2; r++) {
			int ring = bone("throat_ring" + r, HEAD, 0, 0, ringZ[r], 0, 0, 0);
			THROAT_RINGS[r] = ring;
			// Ring 0 at z 170 has 12 teeth on radius 58, and ring 1 at z 158 has 9 teeth on radius
			// 42. Each tooth box covers the span from the ring to 22 inward, padded by 4, and is
			// 10 deep.
			int n = 12 - r * 3;
			float radius = 58 - r * 16;
			for (int t = 0; t < n; t++) {
				double a = Math.PI * 2 * t / n;
				float cx = (float) Math.cos(a) * radius;
				float cy = (float) Math.sin(a) * radius;
				// Teeth point inward.
				float tx = (float) Math.cos(a) * (radius - 22);
				float ty = (float) Math.sin(a) * (radius - 22);
				box(ring, Math.min(cx, tx) - 4, Math.min(cy, ty) - 4, -5, Math.max(cx, tx) + 4, Math.max(cy, ty) + 4, 5, Material.TEETH);
			}
		}
		// Tendrils hanging in front of the head.
		for (int t = 0; t < 3; t++) {
			int tendril = bone("tendril" + t, HEAD, -26 + t * 26, 44, 150, 0, 0, 0);
			TENDRILS[t] = tendril;
			// Tendrils at x -26, 0 and 26 hang 70, 92 and 114 below their bones, each tipped with
			// a GUM block 10 long.
			float len = 70 + t * 22;
			detail(tendril, -4, -len, -4, 4, 0, 4, Material.RAW);
			detail(tendril, -6, -len - 10, -6, 6, -len, 6, Material.GUM);
		}
		// A nonzero dy puts the petal's height along y and a nonzero dx along x, with the sign
		// giving the direction.
		petal(PETAL_TOP, 0, 1);
		petal(PETAL_BOTTOM, 0, -1);
		petal(PETAL_LEFT, 1, 0);
		petal(PETAL_RIGHT, -1, 0);
	}

	/**
	 * Builds one petal from its bone's origin toward +z. h is measured away from the mouth's axis,
	 * so negative h, used by the teeth and the gum's inner edge, reaches toward the opposite
	 * petal; s flips it for the bottom and right petals.
	 */
	private static void petal(int p, int dx, int dy) {
		boolean vertical = dy != 0;
		float s = vertical ? dy : dx;
		// Side petals are narrower and thinner.
		float narrow = vertical ? 1 : 0.86F;
		float thin = vertical ? 1 : 0.64F;
		// Six slices of 190 / 6, about 31.7 each, padded by 2 so they overlap. Each slice has a
		// wide layer at 72% thickness and a narrower one at full thickness.
		int slices = 6;
		for (int j = 0; j < slices; j++) {
			float z0 = PETAL_LENGTH * j / slices;
			float z1 = PETAL_LENGTH * (j + 1) / slices;
			float b = petalBreadth((z0 + z1) * 0.5F) * narrow;
			float t = petalThickness((z0 + z1) * 0.5F) * thin;
			petalBox(p, vertical, s, -b, b, 0, t * 0.72F, z0 - 2, z1 + 2, Material.SKIN);
			petalBox(p, vertical, s, -b * 0.7F, b * 0.7F, 0, t, z0 - 2, z1 + 2, Material.SKIN);
			// Gum on the inner face.
			petalBox(p, vertical, s, -b + 5, b - 5, -2, 4, z0, z1, Material.GUM);
		}
		// Bony ridge along the outer face.
		for (int k = 0; k < 4; k++) {
			// Ridge pieces at z 6 to 42, 48 to 84, 90 to 126 and 132 to 168, each 4 narrower than
			// the one before and 1 lower.
			float z0 = 6 + k * 42;
			float z1 = z0 + 36;
			float h = petalThickness((z0 + z1) * 0.5F) * thin;
			float half = (12 - k * 2) * narrow;
			petalBox(p, vertical, s, -half, half, h - 6, h + 9 - k, z0, z1, Material.BONE_OLD);
		}
		// Two rows of teeth along the edges, some between them.
		for (int i = 0; i < 8; i++) {
			float z = 8 + i * 21;
			float span = petalBreadth(z + 5) * narrow - 8;
			// len falls by 2.6 per row, plus a jitter of 0 to 9 from (i * 5 + 3) % 4; row 0 gives
			// 32 + 9 = 41 and row 1 gives 29.4. Middle teeth go on rows 1, 3 and 5: on the + side
			// for 1 and 5, on the - side for 3.
			float len = 32 - i * 2.6F + ((i * 5 + 3) % 4) * 3;
			for (int k = -1; k <= 1; k += 2) {
				petalBox(p, vertical, s, k * span - 5, k * span + 5, -len, 0, z, z + 10, Material.TEETH);
			}
			if (i % 2 == 1 && i < 7) {
				float in = span * 0.45F * (i % 4 == 1 ? 1 : -1);
				petalBox(p, vertical, s, in - 4, in + 4, -len * 0.6F, 0, z + 4, z + 12, Material.TEETH);
			}
		}
		// A fang at the tip.
		petalBox(p, vertical, s, -7, 7, -36, 6, PETAL_LENGTH - 16, PETAL_LENGTH + 4, Material.TEETH);
	}

	// Breadth and thickness along a petal, largest at its base.
	private static float petalBreadth(float z) {
		// Clamped at 0 past the tip, so breadth is 68 at the base and 8 from PETAL_LENGTH on. The
		// power below 1 keeps the petal broad for longer before it narrows.
		float t = Math.max(0, 1 - z / PETAL_LENGTH);
		return 8 + 60 * (float) Math.pow(t, 0.75);
	}

	/**
	 * Same clamp: 72 at the base and 8 from the tip on.
	 */
	private static float petalThickness(float z) {
		float t = Math.max(0, 1 - z / PETAL_LENGTH);
		return 8 + 64 * (float) Math.pow(t, 0.85);
	}

	// A petal box in local (a, h): a is breadth, h is height, flipped by s;
	// vertical petals put h into y, side petals into x.
	private static void petalBox(int p, boolean vertical, float s, float a0, float a1, float h0, float h1, float z0, float z1, Material m) {
		// Box accepts corners in either order, so a negative s needs no swap.
		if (vertical) {
			box(p, a0, s * h0, z0, a1, s * h1, z1, m);
		} else {
			box(p, s * h0, a0, z0, s * h1, a1, z1, m);
		}
	}

	// -------------------------------------------------------------------------
	// Tail
	// -------------------------------------------------------------------------

	private static void buildTail() {
		// Half-width and droop of each tail segment.
		float[] half = {48, 42, 36, 30, 25, 20, 16};
		// Segment 0 sits 282 behind and 6 above BODY's origin, and each later one 74 behind its
		// parent, pitched by droop. The body lump, centred at -40 with half-depth 44, spans -84 to
		// 4, so it reaches 10 into the next segment.
		float[] droop = {-16, -12, -9, -7, -5, -3, -1};
		int parent = BODY;
		for (int i = 0; i < TAIL.length; i++) {
			float py = i == 0 ? 6 : 0;
			float pz = i == 0 ? -282 : -74;
			int seg = bone("tail" + i, parent, 0, py, pz, droop[i], 0, 0);
			TAIL[i] = seg;
			float h = half[i];
			rounded(seg, 0, 0, -40, h, h * 0.92F, 44, Material.SKIN);
			// Bands around it.
			if (i % 2 == 0) {
				// Bands on even segments only, 3 wider than the lump's half-width and 6 deep.
				float r = h + 3;
				box(seg, -r, -r, -76, r, r, -70, Material.SKIN_FOLD);
			}
			// Spines along the top.
			int spine = bone("tail_spine" + i, seg, 0, h * 0.9F - 4, -40, -40 - next(20.0F), 0, 0);
			spike(spine, 14 + (7 - i) * 5 + next(8.0F), 5, false, Material.BONE_OLD);
			parent = seg;
		}

		// A bony club at the end, spiked all round.
		int end = TAIL[TAIL.length - 1];
		rounded(end, 0, 0, -96, 30, 28, 36, Material.BONE_OLD);
		// Each row is {x, y, z, pitch, yaw, roll}. A spike grows along its bone's +y, so pitch 180
		// turns it down, roll -90 turns it to +x, roll 90 to -x and pitch -90 to -z, pointing each
		// spike away from the club's centre.
		float[][] spikes = {
				{0, 26, -96, 0, 0, 0},
				{24, 0, -96, 0, 0, -90},
				{-24, 0, -96, 0, 0, 90},
				{0, -24, -96, 180, 0, 0},
				{0, 0, -128, -90, 0, 0}
		};
		for (int i = 0; i < spikes.length; i++) {
			float[] d = spikes[i];
			int spike = bone("tail_club" + i, end, d[0], d[1], d[2], d[3], d[4], d[5]);
			spike(spike, 30, 7, false, Material.BONE_OLD);
		}
	}

	// -------------------------------------------------------------------------
	// Inside: the swallow path carved through every bone it passes, in
	// every lying pose.
	// -------------------------------------------------------------------------
	private static void buildInside() {
		// The path runs from z 232 in the head back to 25, down the neck from segment 5 to 0, and
		// ends at {0, 40, 212} on the torso.
		int[] bones = {HEAD, HEAD, HEAD, HEAD,
				NECK[5], NECK[5], NECK[4], NECK[3], NECK[2], NECK[1], NECK[0], NECK[0],
				TORSO};
		float[][] at = {
				{0, 0, 232, 46},
				{0, 0, 155, 38},
				{0, 0, 95, 35},
				{0, 0, 25, 33},
				{0, 0, 60, 30},
				{0, 0, 15, 28},
				{0, 0, 46, 26},
				{0, 0, 46, 25},
				{0, 0, 46, 25},
				{0, 0, 46, 27},
				{0, 0, 46, 29},
				{0, 0, 0, 30},
				{0, 40, 212, 32}
		};
		for (int i = 0; i < bones.length; i++) {
			WAY_BONE[i] = bones[i];
			WAY[i] = at[i];
		}

		// Sample the path for each lying pose, then group the samples by pose.
		List<float[]> samples = new ArrayList<>();
		variants = new ArrayList<>();
		// Four poses in a fixed order: side -1 lowered, side -1 raised, side 1 lowered, side 1
		// raised. These are variants 0 to 3, because insideSamples appends one rest table per
		// call.
		for (int side = -1; side <= 1; side += 2) {
			for (int raised = 0; raised <= 1; raised++) {
				insideSamples(lyingYaw(side, raised), samples);
			}
		}
		// A counting sort by the variant stored in q[3]. One pass counts, the arrays are allocated
		// and the counts reset, and a second pass fills them in the samples' original order.
		float[][][] byVariant = new float[variants.size()][3][];
		int[] counts = new int[variants.size()];
		for (float[] q : samples) {
			counts[(int) q[3]]++;
		}
		for (int v = 0; v < counts.length; v++) {
			byVariant[v][0] = new float[counts[v]];
			byVariant[v][1] = new float[counts[v]];
			byVariant[v][2] = new float[counts[v]];
			counts[v] = 0;
		}
		for (float[] q : samples) {
			int v = (int) q[3];
			byVariant[v][0][counts[v]] = q[0];
			byVariant[v][1][counts[v]] = q[1];
			byVariant[v][2][counts[v]] = q[2];
			counts[v]++;
		}

		// Boxes the path cuts move to two child bones: a shut one with the
		// whole boxes and an open one with the carved pieces.
		List<Integer> found = new ArrayList<>();
		List<List<Box>> shut = new ArrayList<>();
		List<List<Box>> open = new ArrayList<>();
		// count is taken before the loop; the shell bones are appended only after it.
		int count = BONES.size();
		for (int b = 0; b < count; b++) {
			// The mouth parts stay whole.
			if (b == THROAT_PLUG || b == PETAL_TOP || b == PETAL_BOTTOM
					|| b == PETAL_LEFT || b == PETAL_RIGHT || b == THROAT_RINGS[0]
					|| b == THROAT_RINGS[1] || b == TENDRILS[0] || b == TENDRILS[1]
					|| b == TENDRILS[2]) {
				continue;
			}
			Bone bone = BONES.get(b);
			if (bone.boxes.isEmpty()) {
				continue;
			}
			List<Box> whole = new ArrayList<>();
			List<Box> hollow = new ArrayList<>();
			List<Box> kept = new ArrayList<>();
			float[][] local = local(b, byVariant);
			// carve returns the same Box reference alone when the path misses the box, so identity
			// marks an untouched box. Any other result, including an empty list when the holes
			// swallow the whole box, sends the original to the shut list and the pieces to the
			// open list.
			for (Box box : bone.boxes) {
				List<Box> cut = new ArrayList<>();
				carve(box, local, cut);
				if (cut.size() == 1 && cut.get(0) == box) {
					kept.add(box);
				} else {
					whole.add(box);
					hollow.addAll(cut);
				}
			}
			if (whole.isEmpty()) {
				continue;
			}
			// The bone keeps only its untouched boxes; a bone with no touched box was skipped
			// above.
			bone.boxes.clear();
			bone.boxes.addAll(kept);
			found.add(b);
			shut.add(whole);
			open.add(hollow);
		}
		// Checked before any shell bone is made.
		if (found.size() > SHELLED.length) {
			throw new IllegalStateException("too many bones in its way: " + found.size());
		}
		Arrays.fill(SHELLED, -1);
		Arrays.fill(SHELL_SHUT, -1);
		Arrays.fill(SHELL_OPEN, -1);
		for (int k = 0; k < found.size(); k++) {
			int b = found.get(k);
			SHELLED[k] = b;
			// Shell children sit at their bone's origin with no rotation, so the moved boxes keep
			// the same coordinates.
			SHELL_SHUT[k] = bone(BONES.get(b).name + "_shut", b, 0, 0, 0, 0, 0, 0);
			SHELL_OPEN[k] = bone(BONES.get(b).name + "_open", b, 0, 0, 0, 0, 0, 0);
			BONES.get(SHELL_SHUT[k]).boxes.addAll(shut.get(k));
			BONES.get(SHELL_OPEN[k]).boxes.addAll(open.get(k));
		}
		// Releases the per-pose rest tables; local() reads them and must not be called after this.
		variants = null;
	}

	// The extra yaw per bone in one lying pose.
	private static float[] lyingYaw(int side, int raised) {
		// Sized to the bone count at this moment; restMatrix treats any later bone as having no
		// extra yaw. With side 1 and raised 1, segments 0 to 2 get 1 - 4.5 = -3.5 degrees, and
		// segments 3 to 5 and the head get 1.
		float[] yaw = new float[BONES.size()];
		for (int i = 0; i < 6; i++) {
			yaw[NECK[i]] = side * (LYING_NECK_DROOP - (i < LYING_RAISED ? LYING_NECK_RAISE * raised : 0));
		}
		yaw[HEAD] = side * LYING_HEAD_DROOP;
		return yaw;
	}

	// Samples the path and the chest room for one pose, each as {x, y, z, variant}.
	private static void insideSamples(float[] yaw, List<float[]> out) {
		// Registers this pose's table in variants before filling it, and its index tags every
		// sample. Filling in index order works because each parent precedes its children.
		float[][] rest = new float[BONES.size()][];
		int variant = variants.size();
		variants.add(rest);
		for (int b = 0; b < BONES.size(); b++) {
			rest[b] = restMatrix(b, yaw, rest);
		}

		float[] a = new float[3];
		float[] c = new float[3];
		for (int i = 0; i + 1 < WAY.length; i++) {
			transform(rest[WAY_BONE[i]], WAY[i][0], WAY[i][1], WAY[i][2], a);
			transform(rest[WAY_BONE[i + 1]], WAY[i + 1][0], WAY[i + 1][1], WAY[i + 1][2], c);
			float dx = c[0] - a[0];
			float dy = c[1] - a[1];
			float dz = c[2] - a[2];
			float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			float[] u = new float[3];
			float[] v = new float[3];
			perpendiculars(dx / len, dy / len, dz / len, u, v);
			// Rings every 3 or so along each path piece, with at least 2 steps: a piece 77 long
			// gets 26 steps, 27 rings and 648 points. Each ring's radius is interpolated between
			// the two path points, scaled and padded by 3.
			int steps = Math.max(2, (int) Math.ceil(len / 3.0F));
			for (int s = 0; s <= steps; s++) {
				float t = (float) s / steps;
				float r = (WAY[i][3] + (WAY[i + 1][3] - WAY[i][3]) * t) * 1.0824F + 3.0F;
				// A ring of 24 points around the path.
				for (int d = 0; d < 24; d++) {
					double ang = Math.PI * 2 * d / 24;
					float ca = (float) Math.cos(ang) * r;
					float sa = (float) Math.sin(ang) * r;
					out.add(new float[]{
							a[0] + dx * t + u[0] * ca + v[0] * sa,
							a[1] + dy * t + u[1] * ca + v[1] * sa,
							a[2] + dz * t + u[2] * ca + v[2] * sa, variant});
				}
			}
		}
		// The chest room, on the torso.
		float[] torso = rest[TORSO];
		// The chest room as an ellipsoid 7 larger than CHEST's radii on each axis: 33 latitude
		// rings of 48 points, 1584 points in all, with the poles repeated. Each point is taken
		// through the torso's rest matrix.
		for (int la = 0; la <= 32; la++) {
			double phi = Math.PI * la / 32;
			for (int lo = 0; lo < 48; lo++) {
				double th = Math.PI * 2 * lo / 48;
				float x = CHEST[0] + (CHEST[3] + 3 + 4) * (float) (Math.sin(phi) * Math.cos(th));
				float y = CHEST[1] + (CHEST[4] + 3 + 4) * (float) (Math.sin(phi) * Math.sin(th));
				float z = CHEST[2] + (CHEST[5] + 3 + 4) * (float) Math.cos(phi);
				transform(torso, x, y, z, a);
				out.add(new float[]{a[0], a[1], a[2], variant});
			}
		}
	}

	// Cuts the path's cross-section at this box's depth out of the box;
	// adds the box itself when the path misses it.
	private static void carve(Box box, float[][] local, List<Box> out) {
		// Finds the xy bounds of the samples within 1 of the box's z range and removes a hole of
		// that size through the box's whole depth, so the opening does not vary within one box.
		// The bounds start inverted, so with no sample in range minX stays above maxX and the box
		// is returned as it is.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float[] xs = local[0];
		float[] ys = local[1];
		float[] zs = local[2];
		float from = box.z0 - 1;
		float to = box.z1 + 1;
		for (int i = 0; i < zs.length; i++) {
			float z = zs[i];
			if (z < from || z > to) {
				continue;
			}
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		if (minX > maxX || maxX <= box.x0 || minX >= box.x1 || maxY <= box.y0 || minY >= box.y1) {
			out.add(box);
			return;
		}
		float cx = (minX + maxX) * 0.5F;
		float cy = (minY + maxY) * 0.5F;
		// Bounds padded by 1. For samples spanning x -30 to 30 and y -20 to 20, hx 31 and hy 21
		// give holes with half-sizes 31 by 13.86, 23.56 by 21 and 28.52 by 18.9.
		float hx = (maxX - minX) * 0.5F + 1;
		float hy = (maxY - minY) * 0.5F + 1;
		// Three overlapping rectangles approximating a rounded hole.
		float[][] holes = {
				{hx, hy * 0.66F},
				{hx * 0.76F, hy},
				{hx * 0.92F, hy * 0.9F}
		};
		List<Box> pieces = new ArrayList<>();
		pieces.add(box);
		// Each hole is cut from every piece left by the one before.
		for (float[] hole : holes) {
			List<Box> next = new ArrayList<>();
			for (Box b : pieces) {
				subtract(b, cx - hole[0], cy - hole[1], cx + hole[0], cy + hole[1], next);
			}
			pieces = next;
		}
		// The list holds the original alone only when all three holes missed it.
		if (pieces.size() == 1 && pieces.get(0) == box) {
			out.add(box);
			return;
		}
		for (Box b : pieces) {
			out.add(b == box ? new Box(b.x0, b.y0, b.z0, b.x1, b.y1, b.z1,
					b.material, b.glow, b.solid) : b);
		}
	}

	// The samples of every pose in this bone's own rest frame, kept only
	// within the z range of its boxes.
	private static float[][] local(int bone, float[][][] samples) {
		// The margin of 1 matches carve, so every sample carve could use is kept. A bone with no
		// boxes keeps nothing, because its range stays inverted.
		float from = Float.MAX_VALUE;
		float to = -Float.MAX_VALUE;
		for (Box box : BONES.get(bone).boxes) {
			from = Math.min(from, box.z0 - 1);
			to = Math.max(to, box.z1 + 1);
		}
		int n = 0;
		for (float[][] v : samples) {
			n += v[0].length;
		}
		float[] px = new float[n];
		float[] py = new float[n];
		float[] pz = new float[n];
		int kept = 0;
		for (int variant = 0; variant < samples.length; variant++) {
			// variants must still hold the pose tables, which is only while buildInside runs. The
			// inverse takes model-space samples into this bone's rest frame, and z is computed
			// first so out-of-range samples skip the rest of the work.
			float[] m = invertRigid(variants.get(variant)[bone]);
			float[] xs = samples[variant][0];
			float[] ys = samples[variant][1];
			float[] zs = samples[variant][2];
			for (int i = 0; i < xs.length; i++) {
				float x = xs[i];
				float y = ys[i];
				float z0 = zs[i];
				float z = m[8] * x + m[9] * y + m[10] * z0 + m[11];
				if (z < from || z > to) {
					continue;
				}
				px[kept] = m[0] * x + m[1] * y + m[2] * z0 + m[3];
				py[kept] = m[4] * x + m[5] * y + m[6] * z0 + m[7];
				pz[kept] = z;
				kept++;
			}
		}
		// The buffers are sized for every sample and trimmed to the ones kept.
		return new float[][]{Arrays.copyOf(px, kept), Arrays.copyOf(py, kept), Arrays.copyOf(pz, kept)};
	}

	// box minus an xy rectangle, four pieces at most, tiny ones dropped
	private static void subtract(Box box, float rx0, float ry0, float rx1, float ry1, List<Box> out) {
		// A rectangle that only touches an edge counts as a miss. Otherwise the pieces are a
		// full-height strip left of the cut, one right of it, and strips below and above the cut
		// between those two. A box 0..10 by 0..10 minus 3..6 by 4..8 leaves x 0..3, x 6..10, and x
		// 3..6 at y 0..4 and y 8..10. The z extent is kept.
		if (rx1 <= box.x0 || rx0 >= box.x1 || ry1 <= box.y0 || ry0 >= box.y1) {
			out.add(box);
			return;
		}
		float x0 = Math.max(box.x0, rx0);
		float x1 = Math.min(box.x1, rx1);
		float y0 = Math.max(box.y0, ry0);
		float y1 = Math.min(box.y1, ry1);
		piece(out, box, box.x0, box.y0, x0, box.y1);
		piece(out, box, x1, box.y0, box.x1, box.y1);
		piece(out, box, x0, box.y0, x1, y0);
		piece(out, box, x0, y1, x1, box.y1);
	}

	/**
	 * Drops slivers thinner than 0.5 in x or y; the material and flags are carried over.
	 */
	private static void piece(List<Box> out, Box box, float x0, float y0, float x1, float y1) {
		if (x1 - x0 < 0.5F || y1 - y0 < 0.5F) {
			return;
		}
		out.add(new Box(x0, y0, box.z0, x1, y1, box.z1, box.material, box.glow, box.solid));
	}

	// A bone's rest transform in model space, with the pose's extra yaw,
	// chained onto its parent's.
	private static float[] restMatrix(int b, float[] yaw, float[][] done) {
		// Composes parent times local as 3x4 affine matrices with an implied last row of 0 0 0 1:
		// the rotations multiply, and the local translation is rotated by the parent and added to
		// the parent's translation. The root returns its local matrix, and done[parent] must
		// already be filled.
		Bone bone = BONES.get(b);
		float[] local = new float[12];
		restLocal(bone.px, bone.py, bone.pz, bone.pitch, bone.yaw + (b < yaw.length ? yaw[b] : 0), bone.roll,
				local);
		if (bone.parent < 0) {
			return local;
		}
		float[] parent = done[bone.parent];
		float[] out = new float[12];
		for (int row = 0; row < 3; row++) {
			int o = row * 4;
			out[o] = parent[o] * local[0] + parent[o + 1] * local[4] + parent[o + 2] * local[8];
			out[o + 1] = parent[o] * local[1] + parent[o + 1] * local[5] + parent[o + 2] * local[9];
			out[o + 2] = parent[o] * local[2] + parent[o + 1] * local[6] + parent[o + 2] * local[10];
			out[o + 3] = parent[o] * local[3] + parent[o + 1] * local[7] + parent[o + 2] * local[11] + parent[o + 3];
		}
		return out;
	}

	// Writes the 3x4 rigid rotation+translation:
	// x = m[0]x + m[1]y + m[2]z + m[3]
	// y = m[4]x + m[5]y + m[6]z + m[7]
	// z = m[8]x + m[9]y + m[10]z + m[11]
	private static void restLocal(float px, float py, float pz, float pitchDeg, float yawDeg, float rollDeg, float[] out) {
		// The rotation is yaw about y times pitch about x times roll about z, so roll applies
		// first and yaw last; angles are in degrees.
		double p = Math.toRadians(pitchDeg);
		double y = Math.toRadians(yawDeg);
		double r = Math.toRadians(rollDeg);
		double cp = Math.cos(p), sp = Math.sin(p);
		double cy = Math.cos(y), sy = Math.sin(y);
		double cr = Math.cos(r), sr = Math.sin(r);
		out[0] = (float) (cy * cr + sy * sp * sr);
		out[1] = (float) (-cy * sr + sy * sp * cr);
		out[2] = (float) (sy * cp);
		out[3] = px;
		out[4] = (float) (cp * sr);
		out[5] = (float) (cp * cr);
		out[6] = (float) (-sp);
		out[7] = py;
		out[8] = (float) (-sy * cr + cy * sp * sr);
		out[9] = (float) (sy * sr + cy * sp * cr);
		out[10] = (float) (cy * cp);
		out[11] = pz;
	}

	/**
	 * Valid only for an orthonormal rotation such as restMatrix produces: its inverse is its
	 * transpose, and the translation becomes minus the transposed rotation times the old
	 * translation.
	 */
	private static float[] invertRigid(float[] m) {
		// Rotation transposed, translation cancelled
		return new float[]{
				m[0], m[4], m[8], -(m[0] * m[3] + m[4] * m[7] + m[8] * m[11]),
				m[1], m[5], m[9], -(m[1] * m[3] + m[5] * m[7] + m[9] * m[11]),
				m[2], m[6], m[10], -(m[2] * m[3] + m[6] * m[7] + m[10] * m[11])
		};
	}

	/**
	 * Applies a 3x4 matrix to a point; out can be reused across calls.
	 */
	private static void transform(float[] m, float x, float y, float z, float[] out) {
		out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
		out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
		out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
	}

	// Two unit vectors perpendicular to the unit direction d.
	static void perpendiculars(float x, float y, float z, float[] u, float[] v) {
		// Uses the x axis as helper unless d lies within about 26 degrees of it (|x| >= 0.9), and
		// then the y axis, so the cross product's length stays above 0.43 for a unit d. v needs no
		// normalising, because d and u are orthogonal unit vectors. For d = (0, 0, 1), u = (0, -1,
		// 0) and v = (1, 0, 0).
		float ax = Math.abs(x) < 0.9F ? 1 : 0;
		float ay = ax == 0 ? 1 : 0;
		// u = a x d
		float ux = ay * z;
		float uy = -ax * z;
		float uz = ax * y - ay * x;
		float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
		u[0] = ux / ul;
		u[1] = uy / ul;
		u[2] = uz / ul;
		// v = d x u
		v[0] = y * u[2] - z * u[1];
		v[1] = z * u[0] - x * u[2];
		v[2] = x * u[1] - y * u[0];
	}

	// -------------------------------------------------------------------------
	// Primitives
	// -------------------------------------------------------------------------

	// 0 whole, 1 shell shut, 2 shell open.
	public static int shellOf(int bone) {
		// Negative ids return 0 early, so the -1 filling the unused slots never matches. This is a
		// linear scan over 24 slots.
		if (bone < 0) {
			return 0;
		}
		for (int k = 0; k < SHELL_SHUT.length; k++) {
			if (SHELL_SHUT[k] == bone) {
				return 1;
			}
			if (SHELL_OPEN[k] == bone) {
				return 2;
			}
		}
		return 0;
	}

	// A rounded cross-section between z0 and z1: three overlapping boxes.
	private static void slice(int bone, float cx, float cy, float z0, float z1, float hx, float hy, Material m) {
		// Unlike rounded, all three boxes share one z span: full width at 62% height, 72% width at
		// full height, and 90% width at 86% height.
		box(bone, cx - hx, cy - hy * 0.62F, z0, cx + hx, cy + hy * 0.62F, z1, m);
		box(bone, cx - hx * 0.72F, cy - hy, z0, cx + hx * 0.72F, cy + hy, z1, m);
		box(bone, cx - hx * 0.9F, cy - hy * 0.86F, z0, cx + hx * 0.9F, cy + hy * 0.86F, z1, m);
	}

	/**
	 * As slice, with glowing solid boxes.
	 */
	private static void sliceGlow(int bone, float cx, float cy, float z0, float z1, float hx, float hy, Material m) {
		glow(bone, cx - hx, cy - hy * 0.62F, z0, cx + hx, cy + hy * 0.62F, z1, m);
		glow(bone, cx - hx * 0.72F, cy - hy, z0, cx + hx * 0.72F, cy + hy, z1, m);
		glow(bone, cx - hx * 0.9F, cy - hy * 0.86F, z0, cx + hx * 0.9F, cy + hy * 0.86F, z1, m);
	}

	// A rounded lump around a centre: three overlapping boxes.
	private static void rounded(int bone, float cx, float cy, float cz, float hx, float hy, float hz, Material m) {
		// Three boxes that trade width, height and depth: full width at 62% height and 92% depth,
		// 72% width at full height and 80% depth, and 84% width and height at full depth.
		box(bone, cx - hx, cy - hy * 0.62F, cz - hz * 0.92F, cx + hx, cy + hy * 0.62F, cz + hz * 0.92F, m);
		box(bone, cx - hx * 0.72F, cy - hy, cz - hz * 0.8F, cx + hx * 0.72F, cy + hy, cz + hz * 0.8F, m);
		box(bone, cx - hx * 0.84F, cy - hy * 0.84F, cz - hz, cx + hx * 0.84F, cy + hy * 0.84F, cz + hz, m);
	}

	/**
	 * As rounded, with glowing solid boxes.
	 */
	private static void roundedGlow(int bone, float cx, float cy, float cz, float hx, float hy, float hz, Material m) {
		glow(bone, cx - hx, cy - hy * 0.62F, cz - hz * 0.92F, cx + hx, cy + hy * 0.62F, cz + hz * 0.92F, m);
		glow(bone, cx - hx * 0.72F, cy - hy, cz - hz * 0.8F, cx + hx * 0.72F, cy + hy, cz + hz * 0.8F, m);
		glow(bone, cx - hx * 0.84F, cy - hy * 0.84F, cz - hz, cx + hx * 0.84F, cy + hy * 0.84F, cz + hz, m);
	}

	// A spike of three tapering boxes along y; a broken one ends in a stub.
	private static void spike(int bone, float length, float half, boolean broken, Material m) {
		// Grows along +y from 4 below the origin. With length 100 and half 9, a whole spike has
		// boxes to 42, from 40 to 76 and from 74 to 100, narrowing to 6.3 and 3.6. A broken spike
		// stops its middle box at 62 and ends in a lopsided stub from 60 to 66.
		float l = length;
		box(bone, -half, -4, -half, half, l * 0.42F, half, m);
		box(bone, -half * 0.7F, l * 0.4F, -half * 0.7F, half * 0.7F, l * (broken ? 0.62F : 0.76F), half * 0.7F, m);
		if (!broken) {
			box(bone, -half * 0.4F, l * 0.74F, -half * 0.4F, half * 0.4F, l, half * 0.4F, m);
		} else {
			box(bone, -half * 0.75F, l * 0.6F, -half * 0.75F, half * 0.2F, l * 0.66F, half * 0.5F, m);
		}
	}

	// A 64-bit LCG with a fixed seed, so the shape is the same every time.
	private static float next(float range) {
		// The long arithmetic wraps modulo 2^64. The 24 bits from bit 33 upward, divided by 2^24,
		// give a value in [0, 1), so the result is in [0, range).
		seed = seed * 6364136223846793005L + 1442695040888963407L;
		return range * (((seed >>> 33) & 0xFFFFFF) / 16777216.0F);
	}

	// A second generator, used by the gill tatters and pustules.
	private static float rnd(float range) {
		// The same step as next(), on its own state.
		woundSeed = woundSeed * 6364136223846793005L + 1442695040888963407L;
		return range * (((woundSeed >>> 33) & 0xFFFFFF) / 16777216.0F);
	}

	// -------------------------------------------------------------------------
	// Builders
	// -------------------------------------------------------------------------

	// A bone whose boxes, until endOrgan, are written in its parent's frame.
	private static int organ(String name, int parent, float px, float py, float pz) {
		// add compares the bone index, so boxes for other bones are not shifted while this organ
		// is active.
		int b = bone(name, parent, px, py, pz, 0, 0, 0);
		shiftBone = b;
		shiftX = px;
		shiftY = py;
		shiftZ = pz;
		return b;
	}

	/**
	 * Must follow each organ; otherwise later boxes on that bone would still be shifted.
	 */
	private static void endOrgan() {
		shiftBone = -1;
	}

	// Glowing pustules on a rot lump, kept off the socket at its centre;
	// with more than two, the last one sits on top.
	private static void pustules(int lump, float size, int count, int k) {
		// Picks y within ±0.55 size and z within ±size, retrying while both fall within 0.32 size
		// of the centre, which keeps pustules off the socket; the retries draw only on rnd. Side
		// pustules sit at x = -0.6 size, the lump's outer face. With more than two, the last one
		// sits on top at y = 0.98 size. Each pustule records its lump index k.
		for (int p = 0; p < count; p++) {
			float y;
			float z;
			do {
				y = (rnd(1.1F) - 0.55F) * size;
				z = (rnd(2.0F) - 1.0F) * size;
			} while (Math.abs(y) < 0.32F * size && Math.abs(z) < 0.32F * size);
			boolean top = p == count - 1 && count > 2;
			float r = size * (0.26F + rnd(0.12F));
			int pustule;
			if (top) {
				float x = -size * (0.10F + rnd(0.3F));
				pustule = bone("pustule" + pustuleCount, lump, x, size * 0.98F, z * 0.6F, 0, 0, 0);
				roundedGlowDetail(pustule, 0, r * 0.35F, 0, r, r * 0.6F, r, Material.FLESH);
			} else {
				pustule = bone("pustule" + pustuleCount, lump, -size * 0.6F, y, z, 0, 0, 0);
				roundedGlowDetail(pustule, -r * 0.35F, 0, 0, r * 0.6F, r, r, Material.FLESH);
			}
			PUSTULES[pustuleCount] = pustule;
			PUSTULE_LUMP[pustuleCount] = k;
			pustuleCount++;
		}
	}

	/**
	 * As rounded, with glowing boxes that are not solid.
	 */
	private static void roundedGlowDetail(int bone, float cx, float cy, float cz, float hx, float hy, float hz, Material m) {
		glowDetail(bone, cx - hx, cy - hy * 0.62F, cz - hz * 0.92F, cx + hx, cy + hy * 0.62F, cz + hz * 0.92F, m);
		glowDetail(bone, cx - hx * 0.72F, cy - hy, cz - hz * 0.8F, cx + hx * 0.72F, cy + hy, cz + hz * 0.8F, m);
		glowDetail(bone, cx - hx * 0.84F, cy - hy * 0.84F, cz - hz, cx + hx * 0.84F, cy + hy * 0.84F, cz + hz, m);
	}

	/**
	 * Appends the bone and returns its index. The parent must already exist, so indices stay in
	 * parent-before-child order.
	 */
	private static int bone(String name, int parent, float px, float py, float pz, float pitch, float yaw, float roll) {
		BONES.add(new Bone(name, parent, px, py, pz, pitch, yaw, roll));
		return BONES.size() - 1;
	}

	/**
	 * Subtracts the organ offset only for the bone being shifted, then stores the box in that
	 * bone's list.
	 */
	private static void add(int bone, float x0, float y0, float z0, float x1, float y1, float z1, Material material, boolean glow, boolean solid) {
		if (bone == shiftBone) {
			x0 -= shiftX;
			x1 -= shiftX;
			y0 -= shiftY;
			y1 -= shiftY;
			z0 -= shiftZ;
			z1 -= shiftZ;
		}
		BONES.get(bone).boxes.add(new Box(x0, y0, z0, x1, y1, z1, material, glow, solid));
	}

	private static void box(int bone, float x0, float y0, float z0, float x1, float y1, float z1, Material material) {
		add(bone, x0, y0, z0, x1, y1, z1, material, false, true);
	}

	private static void detail(int bone, float x0, float y0, float z0, float x1, float y1, float z1, Material material) {
		add(bone, x0, y0, z0, x1, y1, z1, material, false, false);
	}

	private static void glow(int bone, float x0, float y0, float z0, float x1, float y1, float z1, Material material) {
		add(bone, x0, y0, z0, x1, y1, z1, material, true, true);
	}

	private static void glowDetail(int bone, float x0, float y0, float z0, float x1, float y1, float z1, Material material) {
		add(bone, x0, y0, z0, x1, y1, z1, material, true, false);
	}

	/**
	 * Includes the shell bones added by buildInside.
	 */
	public static int boneCount() {
		return BONES.size();
	}

	/**
	 * Throws for an index outside 0 to boneCount() - 1, as List.get does.
	 */
	public static Bone bone(int index) {
		return BONES.get(index);
	}
}
