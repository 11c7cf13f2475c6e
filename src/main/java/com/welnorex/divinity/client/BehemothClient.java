/*
 * Keeps a client-side copy of one giant walking body in step with sparse server snapshots and
 * turns it into picture, sound, camera shake and touch. handle stores each snapshot and raises
 * one-shot cues such as struck points, pain and the buckle. Each frame, onRenderLevel ages the
 * snapshot, eases the shown state toward it through follow, rebuilds pose and mesh at most every
 * 25 ms, and draws the quads with its own depth squeeze and fog, deferring the emit under a shader
 * pack. onClientTick plays queued cries and eases deafness, onCameraAngles adds the shakes, and
 * onPlayerTick lets the local player stand on the body. All state is static and shared, and the
 * frame fields written by each rebuild feed toWorld, hit boxes, proxies, sounds and collision.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.BehemothWeakPointEntity;
import com.welnorex.divinity.entity.behemoth.BehemothBody;
import com.welnorex.divinity.entity.behemoth.BehemothBox;
import com.welnorex.divinity.entity.behemoth.BehemothCry;
import com.welnorex.divinity.entity.behemoth.BehemothFall;
import com.welnorex.divinity.entity.behemoth.BehemothFeet;
import com.welnorex.divinity.entity.behemoth.BehemothGait;
import com.welnorex.divinity.entity.behemoth.BehemothMesh;
import com.welnorex.divinity.entity.behemoth.BehemothPose;
import com.welnorex.divinity.entity.behemoth.BehemothRide;
import com.welnorex.divinity.entity.behemoth.BehemothShade;
import com.welnorex.divinity.entity.behemoth.BehemothSkeleton;
import com.welnorex.divinity.entity.behemoth.BehemothTail;
import com.welnorex.divinity.entity.behemoth.BehemothWalker;
import com.welnorex.divinity.entity.behemoth.BehemothWeakPoints;
import com.welnorex.divinity.entity.behemoth.BehemothWounds;
import com.welnorex.divinity.network.BehemothStatePayload;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

// Keeps the local visual shell moving between sparse server snapshots.
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class BehemothClient {
	/**
	 * Both atlases are 512-pixel squares of 128-pixel tiles. BODY samples the plain one and GLOW
	 * the glow one.
	 */
	private static final ResourceLocation ATLAS = ResourceLocation
		.fromNamespaceAndPath("divinity", "textures/entity/behemoth/behemoth.png");
	private static final ResourceLocation GLOW_ATLAS = ResourceLocation
		.fromNamespaceAndPath("divinity", "textures/entity/behemoth/behemoth_glow.png");
	/**
	 * emit compares this with the level's dimension key to give the body a floor on its daylight.
	 */
	private static final ResourceLocation ABYSS = ResourceLocation
		.fromNamespaceAndPath("divinity", "the_abyss");
	// Lowest daylight factor the body is drawn with inside the abyss.
	private static final float ABYSS_SELF_LIGHT = 0.30F;
	// Tint for quads drawn from the inside.
	private static final float[] INSIDE_TINT = {1.00F, 0.82F, 0.80F};
	/**
	 * Tile and atlas sizes in pixels. u and t use them to map a material's tile and an in-tile
	 * coordinate to atlas UVs.
	 */
	private static final float TILE_PX = 128;
	private static final float ATLAS_PX = 512;
	// The body stops drawing if no snapshot has landed for this long and nobody is near it.
	private static final double FORGET_SECONDS = 8.0;
	// A snapshot arriving this far from the current estimate snaps rather than glides.
	private static final double SNAP_DISTANCE = 64.0;
	/**
	 * Distances in blocks. FOG_START and FOG_END feed the body's own fog. Inside DETAIL_DISTANCE
	 * the mesh is built in detail, and beyond FAR_DISTANCE it is emitted with FAR_MIN_SIZE and
	 * without the inner quads.
	 */
	private static final double FOG_START = 256.0;
	private static final double FOG_END = 7000;
	private static final double DETAIL_DISTANCE = 1800;
	private static final double FAR_DISTANCE = 4500;
	private static final float FAR_MIN_SIZE = 10;
	/**
	 * 25 ms between pose rebuilds, so there are at most 40 rebuilds a second however fast frames
	 * come.
	 */
	private static final long POSE_NANOS = 25_000_000L;
	/**
	 * Id of the body being followed, -1 until a snapshot arrives. A removal payload only counts
	 * when its id matches this.
	 */
	private static int id = -1;
	/**
	 * Cleared by a matching removal, or by onRenderLevel when the snapshot has gone stale far from
	 * the player.
	 */
	private static boolean present;
	// Server snapshot; the client interpolates toward it.
	private static double serverX, serverY, serverZ;
	private static float serverYaw, serverHeight, serverSpeed;
	private static float serverPhase, serverMouth, serverTurn;
	private static float serverRise, serverPitch, serverRoll, serverNeck;
	private static float serverLookYaw, serverLookPitch, serverCry;
	// Server tick the body voices at.
	private static long serverVoiceAt = Long.MIN_VALUE;
	/**
	 * Foot plans copied from each snapshot. steps, stomp and WALKER read them.
	 */
	private static final BehemothFeet FEET = new BehemothFeet();
	/**
	 * Per-point health and growth as unsigned bytes from 0 to 255. Health entries the payload
	 * lacks are stored as 255.
	 */
	private static final byte[] SERVER_HEALTH = new byte[11];
	private static final byte[] SERVER_GROWTH = new byte[11];
	// Per-point hit counters from the server; a change means the point was struck.
	private static final byte[] SERVER_BLOWS = new byte[11];
	/**
	 * Game tick the last snapshot landed. onRenderLevel ages the wound targets from it.
	 */
	private static long heardTick;
	private static int serverMood;
	// Raw snapshot targets for the wound cues.
	private static float serverCrouch, serverDown, serverRage;

	/**
	 * Mood number of the last snapshot.
	 */
	static int mood() {
		return serverMood;
	}

	/**
	 * Tick of the last stagger. It starts far in the past, so the stagger age computed in
	 * onRenderLevel is huge before any stagger is heard.
	 */
	private static long serverStaggerAt = Long.MIN_VALUE / 2;
	private static float serverStaggerSide, serverFallSide = 1;
	private static long serverFellAt = Long.MIN_VALUE;
	/**
	 * Fall ticks for which the buckle, the crash and the last cry were already voiced, so each cue
	 * plays once per fall.
	 */
	private static long buckleHeard = Long.MIN_VALUE;
	private static long crashHeard = Long.MIN_VALUE;
	private static long lastCryHeard = Long.MIN_VALUE;
	/**
	 * Tick the crash dust started. fall keeps trailing dust for 180 ticks after it.
	 */
	private static long dustFrom = Long.MIN_VALUE;
	/**
	 * False until fall has run once, so the first call to fall never plays a crash.
	 */
	private static boolean fallPrimed;
	/**
	 * Shake from the crash and the nano time it began. onCameraAngles decays it and drops it after
	 * 9 s.
	 */
	private static float fallShake;
	private static long fallShakeNanos;
	/**
	 * Fall ranges in blocks: crash sound inside FALL_NEAR, its far layer inside FALL_FAR, shake
	 * inside FALL_FELT, and ringing and deafness inside FALL_DEAFENS. The buckle is heard inside
	 * BUCKLE_HEARD, and crash dust is seen inside DUST_SEEN plus 1300 scaled blocks.
	 */
	private static final double FALL_NEAR = 6000;
	private static final double FALL_FAR = 22000;
	private static final double FALL_FELT = 2500;
	private static final double FALL_DEAFENS = 700;
	private static final double BUCKLE_HEARD = 4000;
	private static final double DUST_SEEN = 2000;
	/**
	 * Set after the first snapshot, so that snapshot, compared against zeroed arrays, flashes and
	 * bursts nothing.
	 */
	private static boolean pointsPrimed;
	/**
	 * Stagger tick whose pain sound was played, so a stagger repeated in later snapshots is voiced
	 * once.
	 */
	private static long painHeard = Long.MIN_VALUE;
	// Per-sac look, handed to the body as plain floats.
	private static final float[] HEALTH = new float[11];
	private static final float[] GROWTH = new float[11];
	/**
	 * Flash and flinch are set by handle on a hit. onRenderLevel lowers them linearly, from 1 to 0
	 * over 0.35 s and 0.7 s.
	 */
	private static final float[] FLASH = new float[11];
	private static final float[] FLINCH = new float[11];
	/**
	 * Set by handle when a point's health reaches zero. bursts consumes each flag once.
	 */
	private static final boolean[] BURST = new boolean[11];
	/**
	 * Eased wound values handed to POSE. sealed eases toward 1 once BehemothWounds.sealed reports
	 * true for HEALTH.
	 */
	private static float crouch, down, rage, sealed;
	private static boolean sealPrimed;
	/**
	 * Tick the current tail swing began, or Long.MIN_VALUE when the snapshot has none. poseTail
	 * and tailSounds both return early on that value.
	 */
	private static long tailStart = Long.MIN_VALUE;
	/**
	 * Swing target in the body frame as the server sent it. It is used once the live victim is no
	 * longer tracked.
	 */
	private static final float[] TAIL_TARGET = new float[3];
	private static int tailVictim = -1;
	private static float tailSide = 1;
	/**
	 * Swing start for which the rise and the whip were already played.
	 */
	private static long tailRiseHeard = Long.MIN_VALUE;
	private static long tailWhipHeard = Long.MIN_VALUE;
	// The tail's club in the body's frame.
	private static final float[] CLUB = new float[3];
	/**
	 * Per foot, the stomp start whose rise sound was already played.
	 */
	private static final long[] STOMP_RISE_HEARD = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
	// The weak points as the player may touch them: one box each, open only while its point still has health.
	private static final BehemothBox[] HIT_BOXES = new BehemothBox[BehemothWeakPoints.hitCount()];
	/**
	 * Per hit box, whether hitBoxes found it open on the last rebuild. placeProxy refuses closed
	 * boxes.
	 */
	private static final boolean[] HIT_OPEN = new boolean[BehemothWeakPoints.hitCount()];
	/**
	 * Scratch buffers: the eight corners of a hit box in world and body coordinates, a nearest
	 * point, and a weak point's centre.
	 */
	private static final double[] WORLD = new double[24];
	private static final double[] NEAR = new double[3];
	private static final float[] CORNERS = new float[24];
	private static final float[] CENTRE = new float[3];
	/**
	 * Eased gaze and cry, plus a spin angle kept below 3600 that turns faster with cry and rage.
	 */
	private static float lookYaw, lookPitch, cry, spin;
	/**
	 * Nano time of the last snapshot. onRenderLevel measures staleness from it and refreshes it
	 * while the game is paused.
	 */
	private static long heardNanos;
	// Held weakly so a level that was left can be collected.
	private static WeakReference<ClientLevel> heardIn = new WeakReference<>(null);
	/**
	 * Set when the next follow must jump to the snapshot instead of easing. While it is set, x(),
	 * y(), z() and height() return the snapshot.
	 */
	private static boolean snap = true;
	/**
	 * Shown state that follow eases toward the led snapshot. phase stays in 0 to 1 as the fraction
	 * of a stride cycle.
	 */
	private static double x, y, z;
	private static float yaw, height, speed, mouth;
	private static double phase;
	private static float turnRate;
	/**
	 * Nano time of the last follow call. 0 makes the first call use no elapsed time.
	 */
	private static long lastNanos;
	// The pose is rebuilt at most every POSE_NANOS and reused between.
	private static long posedNanos;
	/**
	 * False until the first rebuild, which always runs and uses zero elapsed time.
	 */
	private static boolean posedOnce;
	/**
	 * POSE is rebuilt in place. BODY, the heart, the sounds, the hit boxes and MESH all read the
	 * same rebuild.
	 */
	private static final BehemothPose POSE = new BehemothPose();
	private static final BehemothMesh MESH = new BehemothMesh();
	private static final BehemothWalker WALKER = new BehemothWalker();
	/**
	 * Quads from the last rebuild. Frames between rebuilds redraw them unchanged.
	 */
	private static final Quads QUADS = new Quads();
	/**
	 * SHADE is scratch colour from BehemothShade.shade. MIST receives fog start, fog end, the body
	 * and glow caps, a colour, and that colour's mix weight from BehemothMist.bodyFog.
	 */
	private static final float[] SHADE = new float[3];
	private static final float[] MIST = new float[8];
	// Under a shader pack the body is recorded instead of emitted, and drawn later by drawOverPack. These
	// are the fog inputs read at recording time, so the deferred flush emits under the same fog.
	private static boolean deferred;
	/**
	 * Quad count at recording time. drawOverPack emits only if QUADS still holds at least that
	 * many.
	 */
	private static int deferredCount;
	private static final float[] DEFERRED_FOG = new float[3];
	private static double deferredFogStart, deferredFogEnd;
	/**
	 * Collision form of the pose. It is updated on each rebuild and walked by RIDE.
	 */
	private static final BehemothBody BODY = new BehemothBody();
	// The transform that places the body in the world for the current pose.
	private static boolean framed;
	private static double frameX, frameY, frameZ;
	/**
	 * frameScale starts at 1 with cos 1 and sin 0, so before the first rebuild toWorld neither
	 * rotates nor scales.
	 */
	private static double frameScale = 1, frameCos = 1, frameSin;
	/**
	 * Carries or pushes the player. It is forgotten when the body snaps or vanishes, or when the
	 * player leaves reach.
	 */
	private static final BehemothRide RIDE = new BehemothRide();
	private static final PlayerRider RIDER = new PlayerRider();
	// Last landing tick handled per foot.
	private static final long[] LANDED = new long[4];
	private static final double STOMP_FELT = 1500;
	/**
	 * Cleared by a snap, so the first steps pass after it only records landings instead of playing
	 * them all.
	 */
	private static boolean stepsPrimed;
	/**
	 * Step, stomp, tail and burst shakes share this one amount. Each raises it with max and
	 * restarts its decay from shakeNanos.
	 */
	private static float shake;
	private static long shakeNanos;
	private static final double STEP_HEARD = 3200;
	/**
	 * Voice tick last played and voice tick waiting to play. Long.MIN_VALUE means none.
	 */
	private static long voiceHeard = Long.MIN_VALUE;
	private static long voiceComing = Long.MIN_VALUE;
	/**
	 * Package-level cry ranges in blocks: the full cry is heard within CRY_NEAR and its far layer
	 * within CRY_FAR.
	 */
	static final double CRY_NEAR = 6000;
	static final double CRY_FAR = 22000;
	/**
	 * Within CRY_FELT a cry shakes the camera. Within CRY_DEAFENS it also deafens and rings.
	 */
	private static final double CRY_FELT = 1500;
	private static final double CRY_PRESSES = 1500;
	private static final double CRY_DEAFENS = 800;
	/**
	 * From another layer the far sound is scaled by CRY_THROUGH and capped at CRY_THROUGH_MOST.
	 */
	static final float CRY_THROUGH = 0.3F;
	static final float CRY_THROUGH_MOST = 0.22F;
	/**
	 * Target deafness from 0 to 1, and the value last pushed to BehemothHearing. deafen pushes
	 * only changes of at least 0.02, or a return to zero.
	 */
	private static float deafened;
	private static float deafenedApplied;
	/**
	 * Shake amount from the last cry, and the tick its envelope is timed from.
	 */
	private static float cryShake;
	private static long cryShakeFrom = Long.MIN_VALUE;
	// Entering another level resets the cry, shake and deafening state.
	private static WeakReference<ClientLevel> cryLevel = new WeakReference<>(null);
	/**
	 * Last tick that spawned trailing dust. Render frames outnumber ticks, so this keeps the trail
	 * to one spawn per tick.
	 */
	private static long dustTick = Long.MIN_VALUE;
	/**
	 * Bone indices built once by dusty.
	 */
	private static final int[] DUSTY = dusty();

	static {
		// Every box exists up front, so hitBoxes can refill them in place.
		for (int j = 0; j < HIT_BOXES.length; j++) HIT_BOXES[j] = new BehemothBox();
		// A proxy placing itself through this hook gets partial tick 1.0 rather than a frame's
		// value.
		BehemothWeakPointEntity.clientPlacer = proxy -> placeProxy(proxy, 1.0F);
	}

	private BehemothClient() {
	}

	/**
	 * Copies one snapshot into the server fields and compares it with the previous one to raise
	 * cues: struck and burst points, pain, the buckle and a pending cry. Nothing is eased here;
	 * follow and onRenderLevel do that on the next frame.
	 */
	public static void handle(BehemothStatePayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// Without a level there are no ticks to compare against, so the snapshot is dropped.
		if (level == null) return;
		// A removal for another id is ignored, so it cannot hide the body being followed.
		if (!payload.present()) {
			if (payload.id() == id) {
				present = false;
				framed = false;
				RIDE.forget();
				BehemothHeartClient.gone();
			}
			return;
		}
		// A new body, a reappearance or another level starts from the snapshot instead of gliding to it.
		if (payload.id() != id || !present || heardIn.get() != level) snap = true;
		id = payload.id();
		present = true;
		serverX = payload.x();
		serverY = payload.y();
		serverZ = payload.z();
		serverYaw = payload.yaw();
		serverHeight = payload.height();
		serverSpeed = payload.speed();
		serverPhase = payload.phase();
		serverMouth = payload.mouth();
		serverTurn = payload.turn();
		serverRise = payload.rise();
		serverPitch = payload.pitch();
		serverRoll = payload.roll();
		serverNeck = payload.neck();
		serverLookYaw = payload.lookYaw();
		serverLookPitch = payload.lookPitch();
		serverCry = payload.cry();
		serverVoiceAt = payload.voiceAt();
		// A pending voice the server has since replaced is dropped before it plays.
		if (voiceComing != Long.MIN_VALUE && serverVoiceAt != voiceComing && voiceComing > level.getGameTime())
			voiceComing = Long.MIN_VALUE;
		// A voice is queued only if it is new and at most 36 ticks old. At game time 1000, a
		// voiceAt of 970 is queued and onClientTick plays it 30 ticks late; a voiceAt of 960 is
		// ignored.
		if (serverVoiceAt != voiceHeard && serverVoiceAt != voiceComing
			&& serverVoiceAt >= level.getGameTime() - 36) voiceComing = serverVoiceAt;
		payload.copyFeet(FEET);
		// Cues fire only when a previous snapshot exists and this one will not snap, so a first
		// sighting or a jump does not replay old hits.
		boolean primed = pointsPrimed && !snap;
		byte[] health = payload.health();
		byte[] growth = payload.growth();
		byte[] blows = payload.blows();
		// A changed blow counter or a health drop flashes the point and flinches it by 0.45 plus
		// 20 times the lost fraction, capped at 1. A drop from 200 to 199 gives about 0.53; a drop
		// from 200 to 190 gives 1.
		for (int k = 0; k < 11; k++) {
			int before = SERVER_HEALTH[k] & 0xFF;
			int now = k < health.length ? health[k] & 0xFF : 255;
			byte struck = k < blows.length ? blows[k] : (byte) 0;
			if (primed && (struck != SERVER_BLOWS[k] || now < before)) {
				FLASH[k] = 1;
				FLINCH[k] = Math.max(FLINCH[k], Math.min(1.0F, 0.45F + Math.max(0, before - now) / 255F * 20F));
			}
			// A point bursts only on the snapshot that takes its health from above zero to zero.
			if (primed && now == 0 && before > 0) BURST[k] = true;
			SERVER_HEALTH[k] = (byte) now;
			// A missing growth entry is stored as -1, which reads back as 255.
			SERVER_GROWTH[k] = k < growth.length ? growth[k] : (byte) -1;
			SERVER_BLOWS[k] = struck;
		}
		heardTick = level.getGameTime();
		pointsPrimed = true;
		serverMood = payload.mood();
		serverCrouch = payload.crouch();
		serverDown = payload.down();
		serverRage = payload.rage();
		// Pain plays once per new stagger tick, and only if the stagger is at most 40 ticks old.
		if (payload.staggerAt() != serverStaggerAt) {
			serverStaggerAt = payload.staggerAt();
			if (primed && serverStaggerAt != painHeard && serverStaggerAt >= level.getGameTime() - 40) {
				painHeard = serverStaggerAt;
				painHeard(Minecraft.getInstance());
			}
		}
		serverStaggerSide = payload.staggerSide();
		serverFallSide = payload.fallSide();
		// The buckle plays once per fall, and only for a fall under 40 ticks old. serverFellAt is
		// written afterwards, so the check sees the previous value.
		long fell = payload.fellAt();
		if (fell != serverFellAt && fell != Long.MIN_VALUE && primed && buckleHeard != fell
			&& level.getGameTime() - fell < 40) {
			buckleHeard = fell;
			buckleHeard(minecraft, level);
		}
		serverFellAt = fell;
		// The heart gets the same primed flag for its own cues.
		BehemothHeartClient.told(payload, level, primed);
		tailStart = payload.tailStart();
		float[] target = payload.tailTarget();
		TAIL_TARGET[0] = target[0];
		TAIL_TARGET[1] = target[1];
		TAIL_TARGET[2] = target[2];
		tailVictim = payload.tailVictim();
		tailSide = payload.tailSide();
		// heardIn is written last. onRenderLevel treats the body as unknown unless heardIn is the
		// current level.
		heardNanos = System.nanoTime();
		heardIn = new WeakReference<>(level);
	}

	/**
	 * Runs once a frame after entities. It forgets a stale body, leads and eases the snapshot, and
	 * rebuilds pose, cues, hit boxes and mesh when due. It then places weak-point proxies and
	 * draws when the camera is on the body's layer.
	 */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		// Cleared first, so drawOverPack never flushes a recording that draw did not renew this
		// frame.
		deferred = false;
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null || !present || heardIn.get() != level) {
			framed = false;
			return;
		}
		// While paused the snapshot does not age.
		if (minecraft.isPaused()) heardNanos = System.nanoTime();
		// Staleness in seconds, never negative. A snapshot 9 s old drops the body unless the
		// player is within 1300 scaled blocks.
		double stale = Math.max(0, (System.nanoTime() - heardNanos) / 1_000_000_000D);
		if (stale > FORGET_SECONDS && !nearIt(minecraft)) {
			present = false;
			framed = false;
			BehemothHeartClient.gone();
			return;
		}
		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// follow runs every frame, even when the pose is reused, so its clock and easing keep
		// moving. A snap forces a rebuild.
		boolean fresh = follow(stale);
		Camera camera = event.getCamera();
		long posedClock = System.nanoTime();
		// frameSeconds is the time since the last rebuild, capped at 0.25 s. It is zero on a snap
		// or the first rebuild, so fades and eases start from the snapshot.
		if (fresh || !posedOnce || posedClock - posedNanos >= POSE_NANOS) {
			float frameSeconds = posedOnce && !fresh
				? (float) Math.min(0.25, (posedClock - posedNanos) / 1_000_000_000D) : 0;
			posedNanos = posedClock;
			posedOnce = true;
			// Height is floored at 1 so the scale against REFERENCE_HEIGHT stays positive.
			double scale = Math.max(1.0F, height) / BehemothSkeleton.REFERENCE_HEIGHT;
			POSE.phase = (float) phase;
			// Walk blend is the speed over the gait's walk speed, clamped to 0..1.
			POSE.walk = Mth.clamp(speed / (float) BehemothGait.walkSpeed(Math.max(1.0F, height)), 0.0F, 1.0F);
			POSE.mouth = mouth;
			// Seconds of game time, wrapped every 1,728,000 ticks so the float stays below 86,400
			// and keeps its precision.
			POSE.time = ((level.getGameTime() % 1_728_000L) + partialTick) / 20.0F;
			POSE.turnRate = turnRate;
			// Gaze eases with a 0.3 s time constant in mood 0 and 0.08 s otherwise. A 25 ms step
			// closes about 8 percent of the gap in the first case and 27 percent in the second.
			float gaze = (float) (1 - Math.exp(-frameSeconds / (serverMood == 0 ? 0.3 : 0.08)));
			lookYaw += (serverLookYaw - lookYaw) * (fresh ? 1 : gaze);
			lookPitch += (serverLookPitch - lookPitch) * (fresh ? 1 : gaze);
			POSE.lookYaw = lookYaw;
			POSE.lookPitch = lookPitch;
			cry += (serverCry - cry) * (fresh
				? 1
				: (float) (1 - Math.exp(-frameSeconds / 0.15)));
			// Ticks since the snapshot landed. Each wound follower gets this with the snapshot
			// value, a target from the severed count or the mood, and two rates.
			double stateAge = level.getGameTime() + partialTick - heardTick;
			int severed = 0;
			// Counts points 0 to 5 with zero health; the count picks the crouch target.
			for (int k = 0; k < 6; k++) if ((SERVER_HEALTH[k] & 0xFF) == 0) severed++;
			crouch = BehemothWounds.follow(serverCrouch, BehemothWounds.crouchFor(severed), 0.004F, 0.004F, stateAge);
			// down before this rebuild, so fall can compare it with the new value.
			float wasDown = down;
			down = BehemothWounds.follow(serverDown, BehemothWounds.downFor(serverMood), 0.005F, 0.004166667F,
				stateAge);
			rage = BehemothWounds.follow(serverRage, BehemothWounds.rageFor(serverMood), 0.02F, 0.005F, stateAge);
			for (int k = 0; k < 11; k++) {
				// Health and growth become fractions from 0 to 1. Flash and flinch fall linearly
				// from 1 to 0 over 0.35 s and 0.7 s.
				HEALTH[k] = (SERVER_HEALTH[k] & 0xFF) / 255F;
				GROWTH[k] = (SERVER_GROWTH[k] & 0xFF) / 255F;
				FLASH[k] = Math.max(0, FLASH[k] - frameSeconds / 0.35F);
				FLINCH[k] = Math.max(0, FLINCH[k] - frameSeconds / 0.7F);
			}
			POSE.health = HEALTH;
			POSE.growth = GROWTH;
			POSE.flash = FLASH;
			POSE.flinch = FLINCH;
			// The seal target is 1 when BehemothWounds.sealed(8, HEALTH) holds, otherwise 0. It is
			// taken directly on a fresh pose or the first rebuild and otherwise eases with a 1.2 s
			// time constant.
			float sealTarget = BehemothWounds.sealed(8, HEALTH) ? 1 : 0;
			sealed = fresh || !sealPrimed ? sealTarget : sealed + (sealTarget - sealed) * (float) (1 - Math.exp(-frameSeconds / 1.2));
			sealPrimed = true;
			POSE.sealed = sealed;
			POSE.crouch = crouch;
			POSE.down = down;
			POSE.rage = rage;
			POSE.stagger = BehemothWounds.stagger(level.getGameTime() + partialTick - serverStaggerAt);
			POSE.staggerSide = serverStaggerSide;
			POSE.fallSide = serverFallSide;
			BehemothHeartClient.pose(POSE, level, level.getGameTime() + partialTick, down, serverMood,
				serverFellAt, frameSeconds, minecraft.isPaused());
			// Spin advances 220 per second at full cry plus 70 at full rage, and wraps at 3600.
			spin += frameSeconds * (220.0F * cry + 70.0F * rage);
			spin %= 3600;
			POSE.cry = cry;
			POSE.spin = spin;
			double aged = level.getGameTime() + partialTick;
			// The tail target is set before WALKER and POSE.compute run, so both see it this
			// rebuild.
			poseTail(level, partialTick, aged, scale);
			WALKER.follow(POSE, FEET, aged, x, y, z, yaw, scale, serverRise, serverPitch,
				serverRoll, serverNeck, frameSeconds);
			// compute turns the fields set above into the bone matrices that BODY, the heart, the
			// cues, the hit boxes and the mesh then read.
			POSE.compute();
			BODY.update(POSE);
			BehemothHeartClient.posed(POSE);
			// The frame rotates body points by minus the yaw about the vertical axis. At yaw 90,
			// cos is 0 and sin is -1, so body +z lands on world -x, the way follow moves the body
			// at that yaw.
			double angle = -Math.toRadians(yaw);
			frameX = x;
			frameY = y;
			frameZ = z;
			frameScale = scale;
			frameCos = Math.cos(angle);
			frameSin = Math.sin(angle);
			framed = true;
			// The cue passes run after framed is set, since they place sounds, particles and boxes
			// through the new frame.
			steps(level, camera, aged);
			fall(level, camera, wasDown, fresh);
			BehemothHeartClient.sounds(level, camera, serverFellAt, serverMood, fresh);
			tailSounds(level, camera, aged);
			hitBoxes();
			bursts(level, camera);
			// Distance to the torso centre picks the mesh detail.
			Vec3 lens = camera.getPosition();
			double toX = x - lens.x;
			// The same 450 scaled height is used by buckleHeard and painHeard.
			double toY = y + 450.0 * scale - lens.y;
			double toZ = z - lens.z;
			double range = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
			MESH.detail = range < DETAIL_DISTANCE;
			// The mesh is rebuilt into the cleared sink. Beyond FAR_DISTANCE its last argument is
			// FAR_MIN_SIZE, otherwise 0.
			QUADS.clear();
			MESH.emit(POSE, QUADS, range > FAR_DISTANCE ? FAR_MIN_SIZE : 0);
			// Heart quads are added only when BehemothHeartClient.open is true and the camera is
			// within FAR_DISTANCE. inner marks them, so draw keeps them whatever way they face and
			// emit tints them.
			if (BehemothHeartClient.open() && range < FAR_DISTANCE) {
				QUADS.inner = true;
				BehemothHeartClient.emit(POSE, QUADS);
				QUADS.inner = false;
			}
		}
		deferred = false;
		// Proxies are placed every frame, even when the pose was reused or the body is not drawn.
		placeProxies(level, partialTick);
		// Nothing is drawn when AbyssDimensions.sameLayer puts the camera and the body's feet on
		// different layers.
		if (!AbyssDimensions.sameLayer(level, camera.getPosition().y, y)) return;
		draw(minecraft, level, camera, partialTick);
	}

	// Whether the player stands horizontally within reach of the body.
	private static boolean nearIt(Minecraft minecraft) {
		// False before any frame or without a player. The squared compare against 1300 scaled
		// blocks avoids a root; at scale 2 the reach is 2600.
		if (!framed || minecraft.player == null) return false;
		double dx = minecraft.player.getX() - frameX;
		double dz = minecraft.player.getZ() - frameZ;
		double radius = 1300 * frameScale;
		return dx * dx + dz * dz < radius * radius;
	}

	/**
	 * Leads a heard snapshot in the client's own animation clock and eases the current client pose
	 * toward it. Returns whether it snapped, which should snap the pose too.
	 */
	private static boolean follow(double ago) {
		long now = System.nanoTime();
		// Elapsed seconds since the last call, capped at 0.25, so a hitch eases no further than a
		// quarter second would.
		double seconds = lastNanos == 0 ? 0 : Math.min(0.25, (now - lastNanos) / 1_000_000_000D);
		lastNanos = now;
		// The lead cannot grow without bound through a stall.
		double lead = Math.min(1.5, ago);
		// The snapshot is led along its yaw by speed times lead. At yaw 0 the body moves toward
		// +z, at yaw 90 toward -x.
		double radians = Math.toRadians(serverYaw);
		double moveX = serverX - Math.sin(radians) * serverSpeed * lead;
		double moveZ = serverZ + Math.cos(radians) * serverSpeed * lead;
		// Phase is led by the same distance in stride cycles. 10 blocks a second for 0.5 s on a
		// 40-block stride adds 0.125.
		double stride = BehemothGait.stridePerCycle(Math.max(1.0F, serverHeight));
		double moveStrides = serverPhase + serverSpeed * lead / stride;
		double offsetX = moveX - x;
		double offsetY = serverY - y;
		double offsetZ = moveZ - z;
		// A led gap longer than 64 blocks forces a snap.
		if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > SNAP_DISTANCE * SNAP_DISTANCE) snap = true;
		// A snap copies everything, resets the walker and step priming, and drops any ride, so no
		// easing or stale foot plan carries over.
		if (snap) {
			snap = false;
			x = moveX;
			y = serverY;
			z = moveZ;
			yaw = serverYaw;
			height = serverHeight;
			speed = serverSpeed;
			mouth = serverMouth;
			phase = moveStrides;
			turnRate = serverTurn;
			WALKER.reset();
			stepsPrimed = false;
			lookYaw = serverLookYaw;
			lookPitch = serverLookPitch;
			cry = serverCry;
			RIDE.forget();
			return true;
		}
		// Exponential ease with a 0.2 s time constant, independent of frame rate. One 1/60 s frame
		// closes about 8 percent of the gap.
		double ease = 1 - Math.exp(-seconds / 0.200D);
		x += (moveX - x) * ease;
		y += (serverY - y) * ease;
		z += (moveZ - z) * ease;
		// Yaw eases the short way round. From 350 toward 10, the wrapped gap is +20 rather than
		// -340.
		yaw += Mth.wrapDegrees(serverYaw - yaw) * (float) ease;
		turnRate += (serverTurn - turnRate) * (float) ease;
		height += (serverHeight - height) * (float) ease;
		speed += (serverSpeed - speed) * (float) ease;
		// The mouth eases at twice the rate, capped at 1 so it never overshoots.
		mouth += (serverMouth - mouth) * (float) Math.min(1, ease * 2);
		// Phase advances with the rendered stride and is nudged toward the snapshot's.
		double current = BehemothGait.stridePerCycle(Math.max(1.0F, height));
		phase += seconds * speed / current;
		double error = moveStrides - phase;
		// The phase error is wrapped to the nearest cycle. A target of 0.95 and a phase of 0.05
		// give 0.9, wrapped to -0.1, so the phase steps back across 0 rather than forward most of
		// a cycle.
		error -= Math.rint(error);
		// The error closes with a 1 s time constant, and the phase is folded back into 0..1.
		phase += error * (1 - Math.exp(-seconds / 1.0D));
		phase -= Math.floor(phase);
		return false;
	}

	/**
	 * Moves the quads into camera-relative coordinates, drops back faces and squeezes depth inside
	 * the far plane. It then emits at once or records for drawOverPack. rel, far and seen live in
	 * the QUADS scratch arrays, which emit reads without recomputing them.
	 */
	private static void draw(Minecraft minecraft, ClientLevel level, Camera camera, float partialTick) {
		int n = QUADS.count;
		if (n == 0) return;
		Vec3 cam = camera.getPosition();
		double scale = frameScale;
		double ca = frameCos;
		double sa = frameSin;
		double ox = frameX - cam.x;
		double oy = frameY - cam.y;
		double oz = frameZ - cam.z;
		float[] rel = QUADS.relative(n);
		float[] far = QUADS.distances(n);
		boolean[] seen = QUADS.seen(n);
		double nearest = Double.MAX_VALUE;
		double farthest = 0;
		// Each quad is 4 vertices of 3 floats, 12 per quad, at offset q * 12 + v * 3.
		for (int q = 0; q < n; q++) {
			for (int v = 0; v < 4; v++) {
				int i = q * 12 + v * 3;
				double px = QUADS.xyz[i];
				double py = QUADS.xyz[i + 1];
				double pz = QUADS.xyz[i + 2];
				// Same rotation and scale as toWorld, minus the camera position, so rel is
				// relative to the camera.
				rel[i] = (float) (ox + (px * ca + pz * sa) * scale);
				rel[i + 1] = (float) (oy + py * scale);
				rel[i + 2] = (float) (oz + (-px * sa + pz * ca) * scale);
			}
			// Back faces are skipped, except quads drawn from the inside.
			float nx0 = QUADS.normal[q * 3];
			float ny = QUADS.normal[q * 3 + 1];
			float nz0 = QUADS.normal[q * 3 + 2];
			// The normal turns with the body but needs no scale, and its y is unchanged by a turn
			// about the vertical axis.
			double nx = nx0 * ca + nz0 * sa;
			double nz = -nx0 * sa + nz0 * ca;
			int i0 = q * 12;
			// rel at the first vertex is the ray from the camera to it, so a negative dot product
			// means the face points toward the camera.
			seen[q] = QUADS.inside[q]
				|| nx * rel[i0] + ny * rel[i0 + 1] + nz * rel[i0 + 2] < 0;
			if (seen[q]) for (int v = 0; v < 4; v++) {
				int i = q * 12 + v * 3;
				// Only seen quads record distances and set the nearest and farthest range.
				double d = Math.sqrt(rel[i] * rel[i] + rel[i + 1] * rel[i + 1] + rel[i + 2] * rel[i + 2]);
				far[q * 4 + v] = (float) d;
				nearest = Math.min(nearest, d);
				farthest = Math.max(farthest, d);
			}
		}
		// If nothing is seen, farthest stays 0 and nothing is drawn or recorded.
		if (farthest <= 0) return;
		// Pulls far vertices in along their view rays so the body stays inside the far clip plane.
		Depth depth = Depth.of(minecraft, nearest, farthest);
		for (int q = 0; q < n; q++) {
			if (!seen[q]) continue;
			for (int v = 0; v < 4; v++) {
				int i = q * 12 + v * 3;
				double d = far[q * 4 + v];
				// Vertices at the camera are left alone, which avoids dividing by almost zero.
				if (d <= 0.001) continue;
				// Each vertex is scaled along its ray by the mapped distance over the real one, so
				// its direction from the camera is kept.
				double k = depth.map(d) / d;
				rel[i] = (float) (rel[i] * k);
				rel[i + 1] = (float) (rel[i + 1] * k);
				rel[i + 2] = (float) (rel[i + 2] * k);
			}
		}
		// Under a shader pack the fog inputs are read now and the emit is deferred to drawOverPack.
		float[] gameFog = RenderSystem.getShaderFogColor();
		// With a shader pack active, the fog colour, start and end are copied and the count is
		// recorded. A missing colour channel falls back to 0.75, 0.80 or 0.85.
		if (ShaderPackOverlay.active()) {
			DEFERRED_FOG[0] = gameFog.length > 0 ? gameFog[0] : 0.75F;
			DEFERRED_FOG[1] = gameFog.length > 1 ? gameFog[1] : 0.80F;
			DEFERRED_FOG[2] = gameFog.length > 2 ? gameFog[2] : 0.85F;
			deferredFogStart = RenderSystem.getShaderFogStart();
			deferredFogEnd = RenderSystem.getShaderFogEnd();
			deferredCount = n;
			deferred = true;
			return;
		}
		emit(minecraft, level, camera, partialTick, n, gameFog, RenderSystem.getShaderFogStart(),
			RenderSystem.getShaderFogEnd());
	}

	// Emits the recorded quads under the fog captured when they were recorded.
	static void drawOverPack(Minecraft minecraft, ClientLevel level, Camera camera, float partialTick) {
		// Cleared first, so a recording is emitted at most once.
		if (!deferred) return;
		deferred = false;
		// Nothing is emitted if the quads have since been cleared and rebuilt with fewer than were
		// recorded.
		if (QUADS.count < deferredCount) return;
		emit(minecraft, level, camera, partialTick, deferredCount, DEFERRED_FOG, deferredFogStart, deferredFogEnd);
	}

	/**
	 * Draws three batches in order: the shaded textured body, an additive fog veil over the same
	 * quads, and the additive glow quads. Daylight, face shade, vertex light and fog all go into
	 * the vertex colour, since no lightmap is used. Each batch ends before the next begins, so the
	 * veil adds over a body already drawn.
	 */
	private static void emit(Minecraft minecraft, ClientLevel level, Camera camera, float partialTick, int n,
		float[] gameFog, double gameFogStart, double gameFogEnd) {
		float[] rel = QUADS.relative(n);
		float[] far = QUADS.distances(n);
		boolean[] seen = QUADS.seen(n);
		double ca = frameCos;
		double sa = frameSin;
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		float time = POSE.time;
		// The body's own fog applies unless the camera is in a fluid or the viewer is blinded or darkened.
		boolean ownFog = camera.getFluidInCamera() == FogType.NONE && !(camera.getEntity() instanceof LivingEntity seer
			&& (seer.hasEffect(MobEffects.BLINDNESS) || seer.hasEffect(MobEffects.DARKNESS)));
		// With its own fog, the body starts from 256 and 7000 blocks and BehemothMist adjusts
		// them. Otherwise the game's fog is used, with the end kept at least one block past the
		// start.
		double fogStart = ownFog ? FOG_START : gameFogStart;
		double fogEnd = ownFog ? FOG_END : Math.max(fogStart + 1, gameFogEnd);
		float fogMost = 1, glowMost = 1;
		float fogR = gameFog.length > 0 ? gameFog[0] : 0.75F;
		float fogG = gameFog.length > 1 ? gameFog[1] : 0.80F;
		float fogB = gameFog.length > 2 ? gameFog[2] : 0.85F;
		// BehemothMist fills the fog start and end, the body and glow caps, and a colour blended
		// into the game's fog by the last entry.
		if (ownFog) {
			BehemothMist.bodyFog(fogStart, fogEnd, MIST);
			fogStart = MIST[0];
			fogEnd = Math.max(fogStart + 1, MIST[1]);
			fogMost = MIST[2];
			glowMost = MIST[3];
			float mix = MIST[7];
			fogR = Mth.lerp(mix, fogR, MIST[4]);
			fogG = Mth.lerp(mix, fogG, MIST[5]);
			fogB = Mth.lerp(mix, fogB, MIST[6]);
		}
		// sky maps getSkyDarken's 0.2..1 onto 0..1. Levels open to the sky get daylight from 0.14
		// to 1.0 with it; levels without sky light or with a ceiling get a fixed 0.75.
		float sky = Mth.clamp((level.getSkyDarken(partialTick) - 0.2F) / 0.8F, 0, 1);
		float daylight = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling()
			? 0.14F + 0.86F * sky : 0.75F;
		// In the abyss, daylight never falls below 0.30.
		if (level.dimension().location().equals(ABYSS)) daylight = Math.max(daylight, ABYSS_SELF_LIGHT);
		float[] fog = QUADS.fog(n);
		// One fog factor per seen vertex from its camera distance, shared by all three passes.
		for (int q = 0; q < n; q++) if (seen[q]) for (int v = 0; v < 4; v++)
			fog[q * 4 + v] = BehemothShade.fog(far[q * 4 + v], fogStart, fogEnd);
		VertexConsumer body = buffers.getBuffer(Types.BODY);
		for (int q = 0; q < n; q++) {
			// Glow quads are left to the third pass.
			if (!seen[q] || QUADS.glow[q]) continue;
			BehemothSkeleton.Material m = QUADS.material[q];
			if (QUADS.inside[q]) for (int v = 0; v < 4; v++) {
				int i = q * 12 + v * 3;
				// Inside quads ignore daylight and face shading.
				float k = QUADS.light[q * 4 + v] * (1 - Math.min(fogMost, fog[q * 4 + v]));
				// Inside quads use INSIDE_TINT times vertex light and the fog remainder. At light
				// 1 and fog 0.4, red comes to 0.6, green 0.49 and blue 0.48.
				body.addVertex(rel[i], rel[i + 1], rel[i + 2])
					.setUv(u(m, QUADS.uv[q * 8 + v * 2]), t(m, QUADS.uv[q * 8 + v * 2 + 1]))
					.setColor(channel(INSIDE_TINT[0] * k), channel(INSIDE_TINT[1] * k), channel(INSIDE_TINT[2] * k), 255);
			}
			else {
				float nx0 = QUADS.normal[q * 3];
				float ny = QUADS.normal[q * 3 + 1];
				float nz0 = QUADS.normal[q * 3 + 2];
				float nx = (float) (nx0 * ca + nz0 * sa);
				float nz = (float) (-nx0 * sa + nz0 * ca);
				for (int v = 0; v < 4; v++) {
					int i = q * 12 + v * 3;
					// BehemothShade.shade colours each vertex from the turned normal, its
					// body-frame height and the material. k adds vertex light, daylight and the
					// fog remainder, capped by fogMost.
					BehemothShade.shade(nx, ny, nz, QUADS.xyz[i + 1], m, SHADE);
					float k = QUADS.light[q * 4 + v] * daylight * (1 - Math.min(fogMost, fog[q * 4 + v]));
					body.addVertex(rel[i], rel[i + 1], rel[i + 2])
						.setUv(u(m, QUADS.uv[q * 8 + v * 2]), t(m, QUADS.uv[q * 8 + v * 2 + 1]))
						.setColor(channel(SHADE[0] * k), channel(SHADE[1] * k), channel(SHADE[2] * k), 255);
				}
			}
		}
		buffers.endBatch(Types.BODY);
		// The fog colour is added over the darkened body by the same fraction it was darkened.
		VertexConsumer veil = buffers.getBuffer(Types.FOG);
		// The veil adds fog colour times the capped fog factor. At factor 0.4, the body was drawn
		// at 60 percent and 40 percent of the fog colour is added on top.
		for (int q = 0; q < n; q++) {
			if (!seen[q] || QUADS.glow[q]) continue;
			for (int v = 0; v < 4; v++) {
				int i = q * 12 + v * 3;
				float f = Math.min(fogMost, fog[q * 4 + v]);
				veil.addVertex(rel[i], rel[i + 1], rel[i + 2])
					.setColor(channel(fogR * f), channel(fogG * f), channel(fogB * f), 255);
			}
		}
		buffers.endBatch(Types.FOG);
		VertexConsumer light = buffers.getBuffer(Types.GLOW);
		for (int q = 0; q < n; q++) {
			if (!seen[q] || !QUADS.glow[q]) continue;
			BehemothSkeleton.Material m = QUADS.material[q];
			// Outer glow pulses by material, while inside glow stays at full.
			float pulse = QUADS.inside[q] ? 1 : pulse(m, time);
			for (int v = 0; v < 4; v++) {
				int i = q * 12 + v * 3;
				// Glow fades with fog up to glowMost and is written as grey, so the glow atlas
				// supplies the hue.
				int c = channel(pulse * QUADS.light[q * 4 + v] * (1 - Math.min(glowMost, fog[q * 4 + v])));
				light.addVertex(rel[i], rel[i + 1], rel[i + 2])
					.setUv(u(m, QUADS.uv[q * 8 + v * 2]), t(m, QUADS.uv[q * 8 + v * 2 + 1]))
					.setColor(c, c, c, 255);
			}
		}
		buffers.endBatch(Types.GLOW);
	}

	/**
	 * Brightness over time in seconds. Gills swing from 0.24 to 1.0 at 1.9 radians a second, eyes
	 * from 0.64 to 1.0 at 6.3, and everything else from 0.4 to 1.0 at 1.1.
	 */
	private static float pulse(BehemothSkeleton.Material m, float time) {
		if (m == BehemothSkeleton.Material.GILL)
			return 0.62F + 0.38F * Mth.sin(time * 1.9F);
		if (m == BehemothSkeleton.Material.EYE)
			return 0.82F + 0.18F * Mth.sin(time * 6.3F);
		return 0.7F + 0.3F * Mth.sin(time * 1.1F);
	}

	/**
	 * Samples stay half a pixel inside the tile. Tile x 1 with inTile 0 gives 128.5 / 512 ≈
	 * 0.2510, and with inTile 1 gives 255.5 / 512 ≈ 0.4990.
	 */
	private static float u(BehemothSkeleton.Material m, float inTile) {
		return (m.tileX * TILE_PX + 0.5F + inTile * (TILE_PX - 1)) / ATLAS_PX;
	}

	/**
	 * Same mapping on the tile's y.
	 */
	private static float t(BehemothSkeleton.Material m, float inTile) {
		return (m.tileY * TILE_PX + 0.5F + inTile * (TILE_PX - 1)) / ATLAS_PX;
	}

	/**
	 * Rounds a 0..1 intensity to a byte and clamps it. 0.5 gives 128, 1.3 gives 255, and a
	 * negative value gives 0.
	 */
	private static int channel(float v) {
		return Mth.clamp((int) (v * 255 + 0.5F), 0, 255);
	}

	/**
	 * Walks the four feet once per rebuild. While a stomp is in the air on the camera's layer, it
	 * plays the rise once and darkens the ground. After a landing, it plays that landing once,
	 * keyed by its landing tick.
	 */
	private static void steps(ClientLevel level, Camera camera, double aged) {
		boolean here = AbyssDimensions.sameLayer(level, camera.getPosition().y, y);
		for (int leg = 0; leg < 4; leg++) {
			BehemothFeet.Foot f = FEET.feet[leg];
			long landing = f.landing();
			if (f.stomp && f.duration > 0 && aged < landing && here) {
				// The rise plays once per stomp start, and only in the first 20 ticks of the
				// stomp.
				if (STOMP_RISE_HEARD[leg] != f.start && aged - f.start < 20.0) {
					STOMP_RISE_HEARD[leg] = f.start;
					stompRiseHeard(level, camera, f);
				}
				stompShadow(level, camera, f, aged);
			}
			// Feet without a plan, or still in the air, go no further.
			if (f.duration <= 0 || aged < landing) continue;
			// Each landing is played once, and not while the body is down.
			if (here && stepsPrimed && LANDED[leg] != landing && aged - landing < 40 && down <= 0.15F)
				stomp(level, camera, f, landing);
			// The landing is recorded even when not played. A landing skipped while down, on
			// another layer, or straight after a snap is never replayed.
			LANDED[leg] = landing;
		}
		// From the next pass on, landings may play.
		stepsPrimed = true;
	}

	/**
	 * Plays one landing: a wave, a sound and shake at any distance, then splash or dust particles
	 * if the camera is near. A stomp uses larger numbers throughout than a step.
	 */
	private static void stomp(ClientLevel level, Camera camera, BehemothFeet.Foot foot, long landing) {
		double scale = frameScale;
		double ax = foot.toX;
		double ay = foot.toY;
		double az = foot.toZ;
		boolean drawn = foot.stomp;
		if (drawn) {
			BehemothWaveClient.stomp(level, landing, ax, ay, az);
			stompHeard(Minecraft.getInstance(), ax, ay, az);
		}
		else {
			BehemothWaveClient.step(level, landing, ax, ay, az);
			stepHeard(Minecraft.getInstance(), ax, ay, az);
		}
		Vec3 camPos = camera.getPosition();
		double near = Math.sqrt(camPos.distanceToSqr(ax, ay, az));
		// Beyond this the sound plays but no particles are spawned.
		if (near > (drawn ? 1600 : 900)) return;
		// Fluid one block above the foot makes the landing wet: a splash sound and water particles
		// replace the dust.
		boolean wet = !level.getFluidState(BlockPos.containing(ax, ay + 1, az)).isEmpty();
		// Particles land at 0.3 to 1.2 times the blast radius. At scale 1, a stomp scatters them
		// 21 to 84 blocks out and a step 9 to 36.
		double blast = (drawn ? 70.0 : 30.0) * scale;
		if (wet) level.playLocalSound(ax, ay, az, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 20, 0.4F, false);
		BlockState under = level.getBlockState(BlockPos.containing(ax, ay - 1, az));
		// A stomp spawns 220 particles and a step 70. On dry ground, i mod 4 picks smoke, a
		// particle of the block under the foot, or a poof; a poof also stands in when that block
		// is air.
		for (int i = 0; i < (drawn ? 220 : 70); i++) {
			double angle = level.random.nextDouble() * Math.PI * 2;
			double falloff = 0.3 + level.random.nextDouble() * 0.9;
			double dx = ax + Math.cos(angle) * blast * falloff;
			double dz = az + Math.sin(angle) * blast * falloff;
			double outward = 0.2 + level.random.nextDouble() * 0.5;
			if (wet) {
				level.addParticle(ParticleTypes.SPLASH, true, dx, ay + 2, dz, Math.cos(angle) * outward, 0.6, Math.sin(angle) * outward);
				if (i % 2 == 0) level.addParticle(ParticleTypes.BUBBLE_POP, true, dx, ay + 1, dz, 0, 0.2, 0);
			}
			else if (i % 4 == 0) {
				level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, dx, ay + 1, dz,
					Math.cos(angle) * 0.08, 0.05, Math.sin(angle) * 0.08);
			}
			else if (i % 4 == 1 && !under.isAir()) {
				level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under), true, dx, ay + 1, dz,
					Math.cos(angle) * outward, 0.4 + level.random.nextDouble() * 0.5, Math.sin(angle) * outward);
			}
			else {
				level.addParticle(ParticleTypes.POOF, true, dx, ay + 0.5, dz, Math.cos(angle) * outward, 0.08, Math.sin(angle) * outward);
			}
		}
	}

	/**
	 * Volume falls off as (1 - r/3200)^1.2, so a step at 1600 blocks plays at about 0.44. Within
	 * 1500 blocks the step also raises the shared shake, to 0.925 at 750 blocks.
	 */
	private static void stepHeard(Minecraft minecraft, double x, double y, double z) {
		ClientLevel level = minecraft.level;
		if (level == null) return;
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		// Nothing is heard or felt across layers.
		if (!AbyssDimensions.sameLayer(level, ear.y, y)) return;
		double range = Math.sqrt(ear.distanceToSqr(x, y, z));
		if (range < STEP_HEARD) {
			float falloff = (float) Math.pow(1 - range / STEP_HEARD, 1.2);
			hear(ModSounds.BEHEMOTH_STEP.get(), x, y, z, falloff,
				voicePitch() * (0.94F + level.random.nextFloat() * 0.12F), SoundInstance.createUnseededRandom());
		}
		if (range < 1500) {
			float far = (float) (1 - range / 1500);
			shake = Math.max(shake, 3.2F * far * far + 0.25F * far);
			shakeNanos = System.nanoTime();
		}
	}

	/**
	 * Louder and farther than a step: heard within 4800 blocks and felt within 2250, with the
	 * shake peaking at 5.9.
	 */
	private static void stompHeard(Minecraft minecraft, double x, double y, double z) {
		ClientLevel level = minecraft.level;
		if (level == null) return;
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		if (!AbyssDimensions.sameLayer(level, ear.y, y)) return;
		double range = Math.sqrt(ear.distanceToSqr(x, y, z));
		double heard = 4800;
		if (range < heard) {
			float falloff = (float) Math.pow(1 - range / heard, 1.1);
			hear(ModSounds.BEHEMOTH_STOMP.get(), x, y, z, falloff,
				voicePitch() * (0.94F + level.random.nextFloat() * 0.10F), SoundInstance.createUnseededRandom());
		}
		double felt = 2250;
		if (range < felt) {
			float far = (float) (1 - range / felt);
			shake = Math.max(shake, 5.5F * far * far + 0.4F * far);
			shakeNanos = System.nanoTime();
		}
	}

	// The sound of a stomping foot being raised.
	private static void stompRiseHeard(ClientLevel level, Camera camera, BehemothFeet.Foot foot) {
		Vec3 ear = camera.getPosition();
		// Placed at the foot's start point and heard within 2200 blocks.
		double range = Math.sqrt(ear.distanceToSqr(foot.fromX, foot.fromY, foot.fromZ));
		double heard = 2200;
		if (range < heard) {
			float falloff = (float) Math.pow(1 - range / heard, 1.2);
			hear(ModSounds.BEHEMOTH_STOMP_RISE.get(), foot.fromX, foot.fromY, foot.fromZ, falloff,
				voicePitch() * (0.95F + level.random.nextFloat() * 0.10F), SoundInstance.createUnseededRandom());
		}
	}

	// A dark ring of dust ahead of a stomping foot that thickens as the foot comes down.
	private static void stompShadow(ClientLevel level, Camera camera, BehemothFeet.Foot foot, double aged) {
		// The ring is centred 22 scaled blocks ahead of where the foot will land, one block above
		// it.
		double scale = frameScale;
		double radians = Math.toRadians(yaw);
		double ahead = 22.0 * scale;
		double shadowX = foot.toX - Math.sin(radians) * ahead;
		double shadowZ = foot.toZ + Math.cos(radians) * ahead;
		double floor = foot.toY + 1;
		Vec3 camPos = camera.getPosition();
		// Skipped when the camera is farther than 1400 blocks from that point, the square root of
		// 1.96E06.
		if (camPos.distanceToSqr(shadowX, floor, shadowZ) > 1.96E06) return;
		// close runs from 0 to 1 over the stomp. The ring grows from 10 to 24 particles and the
		// smoke from 4 to 14.
		double close = Math.max(0, Math.min(1, (aged - foot.start) / foot.duration));
		double radius = 44.0 * scale;
		int ring = 10 + (int) (14 * close);
		DustParticleOptions dark = new DustParticleOptions(new Vector3f(0.12F, 0.04F, 0.03F), 4.0F);
		for (int i = 0; i < ring; i++) {
			double angle = level.random.nextDouble() * Math.PI * 2;
			level.addParticle(dark, true, shadowX + Math.cos(angle) * radius,
				floor + level.random.nextDouble() * 1.5, shadowZ + Math.sin(angle) * radius, 0, 0.02, 0);
		}
		for (int i = 0; i < 4 + (int) (10 * close); i++) {
			double angle = level.random.nextDouble() * Math.PI * 2;
			// The root spreads the smoke evenly over the disc.
			double mist = Math.sqrt(level.random.nextDouble()) * radius;
			level.addParticle(ParticleTypes.LARGE_SMOKE, true, shadowX + Math.cos(angle) * mist, floor,
				shadowZ + Math.sin(angle) * mist, 0, 0.01, 0);
		}
	}

	// Aims the tail at the live victim early in the swing, otherwise at the server's target.
	private static void poseTail(ClientLevel level, float partialTick, double aged, double scale) {
		// Without a swing, the tail age is -1 and no target is set.
		if (tailStart == Long.MIN_VALUE) {
			POSE.tailAge = -1;
			return;
		}
		double age = aged - tailStart;
		POSE.tailAge = (float) age;
		float tx = TAIL_TARGET[0];
		float ty = TAIL_TARGET[1];
		float tz = TAIL_TARGET[2];
		float side = tailSide;
		// For the first 10 ticks, a tracked victim is aimed at directly. Its mid-height point is
		// turned into the body frame by the inverse of toWorld's rotation and divided by scale.
		if (age < 10.0 && tailVictim >= 0) {
			Entity victim = level.getEntity(tailVictim);
			if (victim != null) {
				Vec3 at = victim.getPosition(partialTick).add(0, victim.getBbHeight() * 0.5, 0);
				double angle = -Math.toRadians(yaw);
				double ca = Math.cos(angle);
				double sa = Math.sin(angle);
				double dx = at.x - x;
				double dz = at.z - z;
				tx = (float) ((dx * ca - dz * sa) / scale);
				ty = (float) ((at.y - y) / scale);
				tz = (float) ((dx * sa + dz * ca) / scale);
				// Side is 1 when the victim's body-frame x is at or past the first tail bone's x
				// from the previous pose, and -1 otherwise.
				side = tx >= POSE.matrices[BehemothSkeleton.TAIL[0]][3] ? 1 : -1;
			}
		}
		POSE.tailTarget[0] = tx;
		POSE.tailTarget[1] = ty;
		POSE.tailTarget[2] = tz;
		POSE.tailSide = side;
	}

	/**
	 * The rise plays in the first 20 ticks of a swing and the whip between ticks 40 and 60, each
	 * once per swing. Both are placed at the club as posed in this rebuild.
	 */
	private static void tailSounds(ClientLevel level, Camera camera, double aged) {
		if (tailStart == Long.MIN_VALUE) return;
		double age = aged - tailStart;
		boolean rise = tailRiseHeard != tailStart && age >= 0 && age < 20;
		boolean whip = tailWhipHeard != tailStart && age >= 40 && age < 60;
		if (!rise && !whip) return;
		Vec3 ear = camera.getPosition();
		if (!AbyssDimensions.sameLayer(level, ear.y, y)) return;
		BehemothTail.club(POSE, CLUB);
		Vec3 at = toWorld(CLUB[0], CLUB[1], CLUB[2]);
		double range = Math.sqrt(ear.distanceToSqr(at));
		if (rise) {
			// Marked as heard even when out of range, so walking closer later does not replay it.
			tailRiseHeard = tailStart;
			if (range < 1800) {
				hear(ModSounds.BEHEMOTH_TAIL_RISE.get(), at.x, at.y, at.z, (float) Math.pow(1 - range / 1800, 1.2),
					voicePitch() * (0.95F + level.random.nextFloat() * 0.1F), SoundInstance.createUnseededRandom());
			}
		}
		if (whip) {
			tailWhipHeard = tailStart;
			if (range < 2600) {
				hear(ModSounds.BEHEMOTH_TAIL_WHIP.get(), at.x, at.y, at.z, (float) Math.pow(1 - range / 2600, 1.1),
					voicePitch() * (0.92F + level.random.nextFloat() * 0.16F), SoundInstance.createUnseededRandom());
			}
			// Within 900 blocks the whip shakes the camera, up to 1.6 at the club.
			if (range < 900) {
				float far = (float) (1 - range / 900);
				shake = Math.max(shake, 1.6F * far * far);
				shakeNanos = System.nanoTime();
			}
		}
	}

	/**
	 * After the heart's own changes, adds up to three shakes to the camera angles: the crash
	 * shake, the cry shake and the shared step shake. Each is a sum of sines of its elapsed time,
	 * scaled by a decaying amount.
	 */
	@SubscribeEvent
	public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.getInstance();
		BehemothHeartClient.angles(event);
		if (fallShake > 0.01F) {
			float seconds = (System.nanoTime() - fallShakeNanos) / 1E09F;
			if (seconds > 9.0F) fallShake = 0;
			else {
				// A fast and a slow decay. After 2.2 s the amount is about 0.24 of its start,
				// mostly from the slow term; after 9 s it is dropped.
				float amount = fallShake * (float) (0.35 * Math.exp(-seconds / 0.5) + 0.65 * Math.exp(-seconds / 2.2));
				float t = seconds * 23.0F;
				event.setPitch(event.getPitch() + amount * (Mth.sin(t) + 0.45F * Mth.sin(t * 2.1F + 0.7F)));
				event.setYaw(event.getYaw() + amount * 0.4F * Mth.sin(t * 1.6F + 2.0F));
				event.setRoll(event.getRoll() + amount * 0.7F * Mth.sin(t * 1.2F + 1.0F));
			}
		}
		if (cryShake > 0.01F && minecraft.level != null) {
			// The cry shake is timed in ticks from cryShakeFrom and shaped by BehemothCry.voice.
			// Once that amount is small and the clock is past tick 330, it is dropped.
			double clock = minecraft.level.getGameTime() + event.getPartialTick() - cryShakeFrom;
			float amount = cryShake * BehemothCry.voice(clock);
			if (amount > 0.005F) {
				float t = (float) clock * 1.9F;
				event.setPitch(event.getPitch() + amount * (Mth.sin(t * 1.3F) + 0.5F * Mth.sin(t * 3.1F + 0.4F)));
				event.setYaw(event.getYaw() + amount * 0.5F * Mth.sin(t * 0.9F + 1.3F));
				event.setRoll(event.getRoll() + amount * 0.7F * Mth.sin(t * 2.2F + 2.1F));
			}
			else if (clock > 330.0) cryShake = 0;
		}
		// A shake at or below 0.01 is zeroed, so it stops adding.
		if (shake <= 0.01F) {
			shake = 0;
			return;
		}
		float seconds = (System.nanoTime() - shakeNanos) / 1E09F;
		if (seconds > 3.0F) {
			shake = 0;
			return;
		}
		// Decays with a 0.7 s time constant, to about 37 percent at 0.7 s, and is dropped after 3
		// s.
		float amount = shake * (float) Math.exp(-seconds / 0.7F);
		float t = seconds * 27.0F;
		event.setPitch(event.getPitch() + amount * (Mth.sin(t) + 0.4F * Mth.sin(t * 2.3F + 0.7F)));
		event.setYaw(event.getYaw() + amount * 0.35F * Mth.sin(t * 1.7F + 2.0F));
		event.setRoll(event.getRoll() + amount * 0.6F * Mth.sin(t * 1.3F + 1.0F));
	}

	/**
	 * Runs on each rebuild. In moods 3 and 4 it plays the crash once per fall, when
	 * BehemothFall.struck reports it for the change in down, then trails dust once a tick for 180
	 * ticks. It also voices the last cry once at BehemothFall.voiceAt.
	 */
	private static void fall(ClientLevel level, Camera camera, float before, boolean snapped) {
		long now = level.getGameTime();
		Minecraft minecraft = Minecraft.getInstance();
		if ((serverMood == 3 || serverMood == 4) && fallPrimed && !snapped && serverFellAt != Long.MIN_VALUE
			&& crashHeard != serverFellAt && BehemothFall.struck(before, down)) {
			crashHeard = serverFellAt;
			// The crash is centred under the torso, at the body's ground height.
			float[] trunk = POSE.matrices[BehemothSkeleton.TORSO];
			Vec3 mid = toWorld(trunk[3], 0, trunk[11]);
			BehemothWaveClient.fall(level, now, mid.x, y, mid.z);
			crashHeard(minecraft, level, mid);
			dustFrom = now;
			dust(level, camera, true);
		}
		fallPrimed = true;
		// After the crash, dust keeps rising once per tick for a while.
		long age = now - dustFrom;
		// A crash at tick 1000 trails dust on ticks 1001 through 1179, and dustTick keeps this to
		// one spawn per tick.
		if (dustFrom != Long.MIN_VALUE && age > 0 && age < 180.0 && now != dustTick) {
			dustTick = now;
			dust(level, camera, false);
		}
		if (serverFellAt != Long.MIN_VALUE && lastCryHeard != serverFellAt) {
			long voice = BehemothFall.voiceAt(serverFellAt);
			// Once the voice tick is reached the fall is marked, and the cry plays only if it is
			// under 40 ticks late.
			if (now >= voice) {
				lastCryHeard = serverFellAt;
				if (now - voice < 40) lastCryHeard(minecraft, level);
			}
		}
	}

	// The bones dust rises from when the body lies on the ground.
	private static int[] dusty() {
		// Sized for the torso, the head, every neck and tail bone, and a shin and foot for each of
		// 4 legs.
		int[] part = new int[2 + BehemothSkeleton.NECK.length + BehemothSkeleton.TAIL.length + 8];
		int i = 0;
		part[i++] = BehemothSkeleton.TORSO;
		part[i++] = BehemothSkeleton.HEAD;
		for (int neck : BehemothSkeleton.NECK) part[i++] = neck;
		for (int tail : BehemothSkeleton.TAIL) part[i++] = tail;
		for (int leg = 0; leg < 4; leg++) {
			part[i++] = BehemothSkeleton.SHINS[leg];
			part[i++] = BehemothSkeleton.FEET[leg];
		}
		return part;
	}

	/**
	 * A burst covers every listed bone with heavy debris, while a trail call adds light smoke at a
	 * share of the bones. Both are limited to the camera's layer and to DUST_SEEN plus 1300 scaled
	 * blocks, 3300 at scale 1.
	 */
	private static void dust(ClientLevel level, Camera camera, boolean burst) {
		Vec3 eye = camera.getPosition();
		double dx = eye.x - x;
		double dz = eye.z - z;
		double seen = DUST_SEEN + 1300.0 * frameScale;
		if (dx * dx + dz * dz > seen * seen || !AbyssDimensions.sameLayer(level, eye.y, y)) return;
		RandomSource random = level.random;
		BlockState under = level.getBlockState(BlockPos.containing(x, y - 1, z));
		ParticleStatus wanted = Minecraft.getInstance().options.particles().get();
		// Minimal particles drop the trail but keep the burst.
		if (!burst && wanted == ParticleStatus.MINIMAL) return;
		// With decreased particles a quarter of the bones smoke each tick; otherwise half do.
		int trail = wanted == ParticleStatus.DECREASED ? 4 : 2;
		for (int bone : DUSTY) {
			float[] m = POSE.matrices[bone];
			Vec3 at = toWorld(m[3], m[7], m[11]);
			boolean trunk = bone == BehemothSkeleton.TORSO;
			// The torso throws over 300 scaled blocks, with 180 burst or 4 trail particles. Other
			// bones throw over 110, with 45 or 1.
			double r = (trunk ? 300.0 : 110.0) * frameScale;
			int count = burst ? trunk ? 180 : 45 : trunk ? 4 : 1;
			// The trailing dust is spread over ticks, one share of the bones at a time.
			if (!burst && Math.floorMod(bone + dustTick, (long) trail) != 0) continue;
			for (int i = 0; i < count; i++) {
				double angle = random.nextDouble() * Math.PI * 2;
				double falloff = 0.2 + random.nextDouble() * 0.9;
				double px = at.x + Math.cos(angle) * r * falloff;
				double pz = at.z + Math.sin(angle) * r * falloff;
				double py = y + 1 + random.nextDouble() * 4;
				if (!burst) {
					level.addParticle(i % 3 == 0 ? ParticleTypes.CAMPFIRE_SIGNAL_SMOKE
						: ParticleTypes.CAMPFIRE_COSY_SMOKE, true, px, py, pz, Math.cos(angle) * 0.05,
						0.04 + random.nextDouble() * 0.05, Math.sin(angle) * 0.05);
					continue;
				}
				double outward = 0.6 + random.nextDouble() * 1.6;
				// Per ten particles: 0 and 5 are signal smoke, 1 and 6 cosy smoke, 2 and 7 block
				// particles when the ground is not air, 3 an explosion, and 4, 8 and 9 a poof.
				switch (i % 10 == 3 ? 3 : i % 5 == 3 ? 4 : i % 5) {
					case 0 -> level.addParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true, px, py, pz,
						Math.cos(angle) * 0.15, 0.08, Math.sin(angle) * 0.15);
					case 1 -> level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, px, py, pz,
						Math.cos(angle) * 0.3, 0.05, Math.sin(angle) * 0.3);
					case 2 -> {
						if (!under.isAir()) {
							level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under), true, px, py, pz,
								Math.cos(angle) * outward, 0.5 + random.nextDouble() * 0.8, Math.sin(angle) * outward);
						}
					}
					case 3 -> level.addParticle(ParticleTypes.EXPLOSION, true, px, py, pz, 0, 0, 0);
					default -> level.addParticle(ParticleTypes.POOF, true, px, py, pz, Math.cos(angle) * outward, 0.1,
						Math.sin(angle) * outward);
				}
			}
		}
	}

	/**
	 * Called from handle, so it reads the raw snapshot rather than the eased state. The buckle is
	 * heard within 4000 blocks of the torso height.
	 */
	private static void buckleHeard(Minecraft minecraft, ClientLevel level) {
		double scale = Math.max(1.0F, serverHeight) / BehemothSkeleton.REFERENCE_HEIGHT;
		double bx = serverX;
		double by = serverY + 450.0 * scale;
		double bz = serverZ;
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		if (!AbyssDimensions.sameLayer(level, ear.y, serverY)) return;
		double range = Math.sqrt(ear.distanceToSqr(bx, by, bz));
		if (range < BUCKLE_HEARD) {
			hear(ModSounds.BEHEMOTH_FALL_BUCKLE.get(), bx, by, bz, (float) Math.pow(1 - range / BUCKLE_HEARD, 1.1),
				voicePitch(), SoundInstance.createUnseededRandom());
		}
	}

	/**
	 * Measured from the torso point at the body's ground height. Each layer gets a fresh random
	 * seeded with the fall tick, so all of them draw the same sequence.
	 */
	private static void crashHeard(Minecraft minecraft, ClientLevel level, Vec3 at) {
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		double range = Math.sqrt(ear.distanceToSqr(at.x, y, at.z));
		float pitch = voicePitch();
		long seed = serverFellAt;
		// From another layer only a muffled far sound comes through.
		if (!AbyssDimensions.sameLayer(level, ear.y, y)) {
			if (range < FALL_FAR) {
				// From another layer the far sound is scaled by 0.3 and capped at 0.22.
				float far = (float) Math.pow(1 - range / FALL_FAR, 1.3) * CRY_THROUGH;
				hear(ModSounds.BEHEMOTH_FALL_FAR.get(), at.x, y, at.z, Math.min(CRY_THROUGH_MOST, far), pitch,
					RandomSource.create(seed));
			}
			return;
		}
		if (range < FALL_NEAR) {
			hear(ModSounds.BEHEMOTH_FALL_CRASH.get(), at.x, y, at.z, (float) Math.pow(1 - range / FALL_NEAR, 1.1),
				pitch, RandomSource.create(seed));
		}
		// The far layer is weighted 0.35 up close and rises to full at 2500 blocks. At 1000 blocks
		// it plays at about 0.57.
		if (range < FALL_FAR) {
			float far = (float) (Math.pow(1 - range / FALL_FAR, 1.3) * (0.35 + 0.65 * Math.min(1, range / 2500)));
			hear(ModSounds.BEHEMOTH_FALL_FAR.get(), at.x, y, at.z, far, pitch, RandomSource.create(seed));
		}
		// Within 2500 blocks the crash shakes the camera, up to 7.6 at the centre.
		if (range < FALL_FELT) {
			float k = (float) (1 - range / FALL_FELT);
			fallShake = Math.max(fallShake, 7.0F * k * k + 0.6F * k);
			fallShakeNanos = System.nanoTime();
		}
		// Within 700 blocks, deafness rises to between 0.4 and 0.9. A ringing sound is queued 30
		// ticks later, unattenuated and relative to the listener.
		if (range < FALL_DEAFENS) {
			float k = (float) (1 - range / FALL_DEAFENS);
			deafened = Math.max(deafened, 0.4F + 0.5F * k);
			minecraft.getSoundManager()
				.playDelayed(new SimpleSoundInstance(ModSounds.BEHEMOTH_RINGING.get().getLocation(),
					SoundSource.HOSTILE, 0.2F + 0.4F * k, 1.0F, SoundInstance.createUnseededRandom(), false, 0,
					SoundInstance.Attenuation.NONE, 0, 0, 0, true), 30);
		}
	}

	/**
	 * Same layering as the crash, but placed at the head and seeded with the fall tick plus one,
	 * so its random sequence differs from the crash's.
	 */
	private static void lastCryHeard(Minecraft minecraft, ClientLevel level) {
		float[] h = POSE.matrices[BehemothSkeleton.HEAD];
		Vec3 head = toWorld(h[3], h[7], h[11]);
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		double range = Math.sqrt(ear.distanceToSqr(head));
		float pitch = voicePitch();
		long seed = serverFellAt + 1L;
		if (!AbyssDimensions.sameLayer(level, ear.y, y)) {
			if (range < CRY_FAR) {
				float far = (float) Math.pow(1 - range / CRY_FAR, 1.3) * CRY_THROUGH;
				hear(ModSounds.BEHEMOTH_LAST_CRY_FAR.get(), head.x, head.y, head.z, Math.min(CRY_THROUGH_MOST, far),
					pitch, RandomSource.create(seed));
			}
			return;
		}
		if (range < CRY_NEAR) {
			hear(ModSounds.BEHEMOTH_LAST_CRY.get(), head.x, head.y, head.z,
				(float) Math.pow(1 - range / CRY_NEAR, 1.1), pitch, RandomSource.create(seed));
		}
		if (range < CRY_FAR) {
			float far = (float) (Math.pow(1 - range / CRY_FAR, 1.3) * (0.35 + 0.65 * Math.min(1, range / 2500)));
			hear(ModSounds.BEHEMOTH_LAST_CRY_FAR.get(), head.x, head.y, head.z, far, pitch,
				RandomSource.create(seed));
		}
	}

	/**
	 * Runs every client tick. Entering or leaving a level resets the cry, deafness, dust and crash
	 * shake. Otherwise it plays a queued cry once its tick arrives and lets deafness ease back.
	 */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null || cryLevel.get() != level) {
			cryLevel = new WeakReference<>(level);
			voiceComing = Long.MIN_VALUE;
			voiceHeard = Long.MIN_VALUE;
			cryShake = 0;
			cryShakeFrom = Long.MIN_VALUE;
			deafened = 0;
			deafen(minecraft, 0);
			dustFrom = Long.MIN_VALUE;
			fallShake = 0;
			BehemothHeartClient.reset();
			// With no level, the reset is all there is to do.
			if (level == null) return;
		}
		// A queued cry waits while the body is absent or known only in another level.
		if (voiceComing != Long.MIN_VALUE && present && heardIn.get() == level) {
			long now = level.getGameTime();
			if (now >= voiceComing) {
				// Reaching the tick clears the queue. The cry itself is skipped if it is 40 or
				// more ticks late.
				if (now - voiceComing < 40) cryOut(minecraft, level, voiceComing);
				voiceHeard = voiceComing;
				voiceComing = Long.MIN_VALUE;
			}
		}
		long since = level.getGameTime() - cryShakeFrom;
		// Deafness holds for 256 ticks after cryShakeFrom, then drops 0.012 a tick; from 0.9 it
		// clears in 75 ticks.
		if (deafened > 0 && (since > 256 || since < 0)) deafened = Math.max(0, deafened - 0.012F);
		deafen(minecraft, deafened);
	}

	/**
	 * The cry comes from a point 700 scaled blocks ahead of the body and 520 up. It uses the
	 * snapshot yaw while a snap is pending, matching x(), y() and z().
	 */
	private static void cryOut(Minecraft minecraft, ClientLevel level, long voiceAt) {
		double scale = Math.max(1.0F, height()) / BehemothSkeleton.REFERENCE_HEIGHT;
		double angle = Math.toRadians(snap ? (double) serverYaw : yaw);
		double hx = x() - Math.sin(angle) * 700.0 * scale;
		double hy = y() + 520.0 * scale;
		double hz = z() + Math.cos(angle) * 700.0 * scale;
		double ground = y();
		BehemothWaveClient.cry(level, voiceAt, hx, ground, hz);
		cryHeard(minecraft, voiceAt, hx, hy, hz, ground);
	}

	private static void cryHeard(Minecraft minecraft, long voiceAt, double hx, double hy, double hz, double ground) {
		ClientLevel level = minecraft.level;
		if (level == null) return;
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		double range = Math.sqrt(ear.distanceToSqr(hx, hy, hz));
		float pitch = voicePitch();
		// The shake envelope is timed from 36 ticks before the voice tick, the same 36 ticks that
		// handle accepts a voice as late.
		cryShakeFrom = voiceAt - 36;
		// Across layers, only the muffled far cry plays, with no shake or deafness.
		if (!AbyssDimensions.sameLayer(level, ear.y, ground)) {
			cryShake = 0;
			if (range < CRY_FAR) {
				float far = (float) Math.pow(1 - range / CRY_FAR, 1.3) * CRY_THROUGH;
				hear(ModSounds.BEHEMOTH_CRY_FAR.get(), hx, hy, hz, Math.min(CRY_THROUGH_MOST, far), pitch,
					RandomSource.create(voiceAt));
			}
			return;
		}
		// BehemothDread is told of each cry on the body's layer, with its distance.
		BehemothDread.cried(level, voiceAt, range);
		if (range < CRY_NEAR) {
			hear(ModSounds.BEHEMOTH_CRY.get(), hx, hy, hz, (float) Math.pow(1 - range / CRY_NEAR, 1.1), pitch,
				RandomSource.create(voiceAt));
		}
		if (range < 1500) {
			hear(ModSounds.BEHEMOTH_CRY_CLOSE.get(), hx, hy, hz, (float) Math.pow(1 - range / 1500, 1.2),
				pitch, RandomSource.create(voiceAt));
		}
		if (range < CRY_FAR) {
			float far = (float) (Math.pow(1 - range / CRY_FAR, 1.3) * (0.35 + 0.65 * Math.min(1, range / 2500)));
			hear(ModSounds.BEHEMOTH_CRY_FAR.get(), hx, hy, hz, far, pitch, RandomSource.create(voiceAt));
		}
		// cryShake is set outright rather than raised, so a far cry clears the shake of a nearer,
		// earlier one.
		if (range < CRY_FELT) {
			float k = (float) (1 - range / CRY_FELT);
			cryShake = 2.4F * k * k + 0.35F * k;
		}
		else cryShake = 0;
		// Within 800 blocks, deafness rises to between 0.45 and 1.0 and the ringing follows 70
		// ticks later.
		if (range < CRY_DEAFENS) {
			float k = (float) (1 - range / CRY_DEAFENS);
			deafened = Math.max(deafened, 0.45F + 0.55F * k);
			minecraft.getSoundManager()
				.playDelayed(new SimpleSoundInstance(ModSounds.BEHEMOTH_RINGING.get().getLocation(),
					SoundSource.HOSTILE, 0.25F + 0.45F * k, 1.0F, SoundInstance.createUnseededRandom(), false, 0,
					SoundInstance.Attenuation.NONE, 0, 0, 0, true), 70);
		}
	}

	// Body-frame point to world position under the current frame.
	static Vec3 toWorld(float px, float py, float pz) {
		return new Vec3(frameX + (px * frameCos + pz * frameSin) * frameScale, frameY + py * frameScale,
			frameZ + (-px * frameSin + pz * frameCos) * frameScale);
	}

	/**
	 * Refreshes the world box of every open hit box from this rebuild's pose. All boxes are closed
	 * in mood 3, as is any box whose point has no health; closed boxes keep their old corners, but
	 * placeProxy refuses them.
	 */
	private static void hitBoxes() {
		boolean standing = serverMood != 3;
		for (int j = 0; j < HIT_BOXES.length; j++) {
			int point = BehemothWeakPoints.hitPoint(j);
			HIT_OPEN[j] = standing && (SERVER_HEALTH[point] & 0xFF) != 0;
			if (!HIT_OPEN[j]) continue;
			BehemothWeakPoints.hitCorners(POSE, j, CORNERS);
			for (int c = 0; c < 8; c++) {
				float px = CORNERS[c * 3];
				float py = CORNERS[c * 3 + 1];
				float pz = CORNERS[c * 3 + 2];
				WORLD[c * 3] = frameX + (px * frameCos + pz * frameSin) * frameScale;
				WORLD[c * 3 + 1] = frameY + py * frameScale;
				WORLD[c * 3 + 2] = frameZ + (-px * frameSin + pz * frameCos) * frameScale;
			}
			HIT_BOXES[j].set(WORLD);
		}
	}

	/**
	 * Every weak-point proxy in the level is placed, or told to unplace when placeProxy refuses
	 * it.
	 */
	private static void placeProxies(ClientLevel level, float partialTick) {
		if (!framed) return;
		for (Entity e : level.entitiesForRendering()) {
			if (e instanceof BehemothWeakPointEntity proxy && !placeProxy(proxy, partialTick)) proxy.unplaceClient();
		}
	}

	// Puts the proxy where the player's look meets its box, or at the box's nearest point to the eye.
	private static boolean placeProxy(BehemothWeakPointEntity proxy, float partialTick) {
		// Refuses when no body is framed, there is no player, or the proxy's level is not the one
		// last heard.
		Minecraft minecraft = Minecraft.getInstance();
		if (!present || !framed || minecraft.player == null || proxy.level() != heardIn.get()) return false;
		int j = proxy.hit();
		if (!HIT_OPEN[j]) return false;
		BehemothBox box = HIT_BOXES[j];
		Vec3 eye = minecraft.player.getEyePosition(partialTick);
		Vec3 look = minecraft.player.getViewVector(partialTick);
		// Ray reach is the player's interaction range plus 3 blocks.
		double reach = minecraft.player.entityInteractionRange() + 3.0;
		double t = box.ray(eye.x, eye.y, eye.z, look.x, look.y, look.z, reach);
		// The looked-at placement is used only when the ray hits and the proxy is kept for the
		// local player's id.
		boolean seen = !Double.isNaN(t) && proxy.keptForId() == minecraft.player.getId();
		if (seen) {
			// At least 1.5 blocks out along the look, so the proxy is never placed at the eye.
			t = Math.max(t, 1.5);
			NEAR[0] = eye.x + look.x * t;
			NEAR[1] = eye.y + look.y * t;
			NEAR[2] = eye.z + look.z * t;
		}
		else box.nearest(eye.x, eye.y, eye.z, NEAR);
		// The proxy's box is a 1.5-block cube around the point.
		proxy.placeClient(NEAR[0], NEAR[1], NEAR[2],
			new AABB(NEAR[0], NEAR[1], NEAR[2], NEAR[0], NEAR[1], NEAR[2]).inflate(0.75), seen);
		return true;
	}

	/**
	 * Consumes each burst flag once. A burst on another layer is still consumed but is neither
	 * heard nor shown. Otherwise the sound is heard within 4000 blocks and the shake is felt
	 * within 1200, up to 2.4.
	 */
	private static void bursts(ClientLevel level, Camera camera) {
		for (int k = 0; k < BURST.length; k++) {
			if (!BURST[k]) continue;
			BURST[k] = false;
			BehemothWeakPoints.centre(POSE, k, CENTRE);
			Vec3 at = toWorld(CENTRE[0], CENTRE[1], CENTRE[2]);
			Vec3 eye = camera.getPosition();
			if (!AbyssDimensions.sameLayer(level, eye.y, frameY)) continue;
			double range = Math.sqrt(eye.distanceToSqr(at));
			if (range < 4000) {
				hear(ModSounds.BEHEMOTH_BURST.get(), at.x, at.y, at.z, (float) Math.pow(1 - range / 4000, 1.2),
					voicePitch() * (0.9F + level.random.nextFloat() * 0.2F), SoundInstance.createUnseededRandom());
			}
			if (range < 1200) {
				float shook = (float) (1 - range / 1200);
				shake = Math.max(shake, 2.4F * shook * shook);
				shakeNanos = System.nanoTime();
			}
			spray(level, k, at);
		}
	}

	/**
	 * Particle kinds follow the point's lineage from BehemothWeakPoints, three per lineage, used
	 * in turn.
	 */
	private static void spray(ClientLevel level, int point, Vec3 at) {
		double r = 22.0 * frameScale;
		RandomSource random = level.random;
		ParticleOptions[] kinds = switch (BehemothWeakPoints.lineage(point)) {
			case BREATH -> new ParticleOptions[] {ParticleTypes.SNEEZE, ParticleTypes.ITEM_SLIME,
				ParticleTypes.CAMPFIRE_COSY_SMOKE};
			case LEGS -> new ParticleOptions[] {dust(0.85F, 0.08F, 0.06F), ParticleTypes.DAMAGE_INDICATOR,
				dust(0.35F, 0.02F, 0.02F)};
			case VOID -> new ParticleOptions[] {ParticleTypes.REVERSE_PORTAL, ParticleTypes.PORTAL,
				ParticleTypes.DRAGON_BREATH};
			case BONES -> new ParticleOptions[] {ParticleTypes.LAVA, ParticleTypes.FLAME, ParticleTypes.LARGE_SMOKE};
			case FLESH -> new ParticleOptions[] {dust(0.72F, 0.78F, 0.18F), ParticleTypes.ITEM_SLIME,
				dust(0.35F, 0.3F, 0.12F)};
		};
		level.addParticle(ParticleTypes.EXPLOSION_EMITTER, true, at.x, at.y, at.z, 0, 0, 0);
		for (int i = 0; i < 420; i++) {
			// Gaussian components give a random direction, pulled down by 0.3 on y. The cube root
			// spreads starting points evenly through a ball of 22 scaled blocks.
			double ux = random.nextGaussian();
			double uy = random.nextGaussian() - 0.3;
			double uz = random.nextGaussian();
			// The floor avoids dividing by zero for a near-zero vector.
			double length = Math.max(0.001, Math.sqrt(ux * ux + uy * uy + uz * uz));
			double k = r * Math.cbrt(random.nextDouble());
			double velocity = 0.4 + random.nextDouble() * 1.4;
			level.addParticle(kinds[i % kinds.length], true, at.x + ux / length * k, at.y + uy / length * k,
				at.z + uz / length * k, ux / length * velocity, uy / length * velocity, uz / length * velocity);
		}
	}

	private static ParticleOptions dust(float r, float g, float b) {
		return new DustParticleOptions(new Vector3f(r, g, b), 4.0F);
	}

	/**
	 * Placed 700 scaled blocks ahead and 450 up, and heard within 9000 blocks on the body's layer.
	 */
	private static void painHeard(Minecraft minecraft) {
		ClientLevel level = minecraft.level;
		if (level == null) return;
		double scale = Math.max(1.0F, height()) / BehemothSkeleton.REFERENCE_HEIGHT;
		double angle = Math.toRadians(snap ? (double) serverYaw : yaw);
		double hx = x() - Math.sin(angle) * 700.0 * scale;
		double hy = y() + 450.0 * scale;
		double hz = z() + Math.cos(angle) * 700.0 * scale;
		Vec3 ear = minecraft.gameRenderer.getMainCamera().getPosition();
		if (!AbyssDimensions.sameLayer(level, ear.y, y())) return;
		double range = Math.sqrt(ear.distanceToSqr(hx, hy, hz));
		if (range < 9000) {
			hear(ModSounds.BEHEMOTH_PAIN.get(), hx, hy, hz, (float) Math.pow(1 - range / 9000, 1.1),
				voicePitch(), SoundInstance.createUnseededRandom());
		}
	}

	// Plays a positioned sound without attenuation; the volume carries the distance.
	static void hear(SoundEvent event, double sx, double sy, double sz, float volume, float pitch, RandomSource random) {
		// Volumes at or below 0.003 are skipped, and any above 1 are capped.
		if (volume <= 0.003F) return;
		Minecraft.getInstance().getSoundManager()
			.play(new SimpleSoundInstance(event.getLocation(), SoundSource.HOSTILE, Math.min(1.0F, volume), pitch,
				random, false, 0, SoundInstance.Attenuation.NONE, sx, sy, sz, false));
	}

	// Larger bodies sound lower.
	static float voicePitch() {
		// Height 900 gives pitch 1. Height 500 or less gives 1.8^0.3 ≈ 1.19, clamped to 1.15;
		// height 2000 gives 0.45^0.3 ≈ 0.79, clamped to 0.85.
		return Mth.clamp((float) Math.pow(900.0 / Math.max(500.0F, height), 0.3), 0.85F, 1.15F);
	}

	/**
	 * Skips changes under 0.02 unless the change is the final step to zero, which always applies.
	 * At full deafness BehemothHearing.hearing is 0.1, and the hostile category volume is then
	 * re-set from the player's option.
	 */
	private static void deafen(Minecraft minecraft, float amount) {
		if (Math.abs(amount - deafenedApplied) < 0.02F && (amount != 0 || deafenedApplied == 0)) return;
		deafenedApplied = amount;
		BehemothHearing.hearing = 1.0F - 0.9F * amount;
		minecraft.getSoundManager()
			.updateSourceVolume(SoundSource.HOSTILE, minecraft.options.getSoundSourceVolume(SoundSource.HOSTILE));
	}

	/**
	 * Raises the deafness target, capped at 1. onClientTick pushes it on the next tick.
	 */
	static void deafenAtLeast(float amount) {
		deafened = Math.max(deafened, Math.min(1.0F, amount));
	}

	/**
	 * Returns the live matrix arrays from the last rebuild, not copies.
	 */
	static float[] headMatrix() {
		return POSE.matrices[BehemothSkeleton.HEAD];
	}

	static float[] trunkMatrix() {
		return POSE.matrices[BehemothSkeleton.TORSO];
	}

	static boolean carrying() {
		return RIDE.carried();
	}

	/**
	 * True only while the body is present and was last heard in this level.
	 */
	public static boolean known(ClientLevel level) {
		return present && heardIn.get() == level;
	}

	/**
	 * While a snap is pending the shown fields are out of date, so the snapshot values are
	 * returned instead.
	 */
	public static double x() {
		return snap ? serverX : x;
	}

	public static double y() {
		return snap ? serverY : y;
	}

	public static double z() {
		return snap ? serverZ : z;
	}

	public static float height() {
		return snap ? serverHeight : height;
	}

	/**
	 * Only the local player is moved against the body.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof LocalPlayer player) collide(player);
	}

	/**
	 * Lets the player ride or bump the posed body when it is framed, BODY is ready, and the player
	 * is a physical, unmounted non-spectator in its level. Beyond 1300 scaled blocks, or in any
	 * other case, the ride and the heart are released.
	 */
	private static void collide(LocalPlayer player) {
		if (present && framed && BODY.ready() && player.level() == heardIn.get() && !player.isSpectator()
			&& !player.noPhysics && !player.isPassenger()) {
			double dx = player.getX() - frameX;
			double dz = player.getZ() - frameZ;
			double reach = 1300.0 * frameScale;
			if (dx * dx + dz * dz > reach * reach) {
				RIDE.forget();
				BehemothHeartClient.leave();
				return;
			}
			// RIDER points at the player only for this call, so it holds no player between ticks.
			RIDER.player = player;
			RIDE.tick(BODY, frameX, frameY, frameZ, frameCos, frameSin, frameScale, RIDER);
			RIDER.player = null;
			BehemothHeartClient.collide(player, frameX, frameY, frameZ, frameCos, frameSin, frameScale);
			return;
		}
		RIDE.forget();
		BehemothHeartClient.leave();
	}

	/**
	 * Adapts the local player to BehemothRide.Rider. player must be set before any method is
	 * called.
	 */
	private static final class PlayerRider implements BehemothRide.Rider {
		LocalPlayer player;

		@Override
		public double x() {
			return player.getX();
		}

		@Override
		public double y() {
			return player.getY();
		}

		@Override
		public double z() {
			return player.getZ();
		}

		@Override
		public double width() {
			return player.getBbWidth();
		}

		@Override
		public double height() {
			return player.getBbHeight();
		}

		@Override
		public boolean onBlocks() {
			return player.onGround();
		}

		@Override
		public float stepUp() {
			return player.maxUpStep();
		}

		@Override
		public void move(double mx, double my, double mz) {
			player.move(MoverType.SHULKER, new Vec3(mx, my, mz));
		}

		@Override
		public double vx() {
			return player.getDeltaMovement().x;
		}

		@Override
		public double vy() {
			return player.getDeltaMovement().y;
		}

		@Override
		public double vz() {
			return player.getDeltaMovement().z;
		}

		@Override
		public void setVelocity(double vx, double vy, double vz) {
			player.setDeltaMovement(vx, vy, vz);
		}

		/**
		 * Standing on the body counts as ground. Fall distance is cleared, and flight is turned
		 * off unless the game mode always flies.
		 */
		@Override
		public void stand() {
			player.setOnGround(true);
			player.resetFallDistance();
			if (player.getAbilities().flying && !Minecraft.getInstance().gameMode.isAlwaysFlying()) {
				player.getAbilities().flying = false;
				player.onUpdateAbilities();
			}
		}

		@Override
		public void bump() {
			player.horizontalCollision = true;
		}
	}

	/**
	 * Subclasses RenderType to reach its protected shard constants and create.
	 */
	private static final class Types extends RenderType {
		private static final RenderStateShard.ShaderStateShard TEXTURED = new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);
		/**
		 * Opaque textured body with depth writes and no lightmap, so brightness comes only from
		 * the vertex colour.
		 */
		static final RenderType BODY = create("divinity_behemoth_body", DefaultVertexFormat.POSITION_TEX_COLOR,
			VertexFormat.Mode.QUADS, 65536, false, false,
			RenderType.CompositeState.builder().setShaderState(Types.TEXTURED)
				.setTextureState(new RenderStateShard.TextureStateShard(BehemothClient.ATLAS, false, false))
				.setTransparencyState(Types.NO_TRANSPARENCY).setDepthTestState(Types.LEQUAL_DEPTH_TEST)
				.setCullState(Types.CULL).setLightmapState(Types.NO_LIGHTMAP).setOverlayState(Types.NO_OVERLAY)
				.setWriteMaskState(Types.COLOR_DEPTH_WRITE).createCompositeState(false));
		/**
		 * Untextured additive veil that writes colour but not depth, laid over the body with a
		 * less-or-equal depth test.
		 */
		static final RenderType FOG = create("divinity_behemoth_fog", DefaultVertexFormat.POSITION_COLOR,
			VertexFormat.Mode.QUADS, 65536, false, false,
			RenderType.CompositeState.builder().setShaderState(Types.POSITION_COLOR_SHADER)
				.setTransparencyState(Types.ADDITIVE_TRANSPARENCY).setDepthTestState(Types.LEQUAL_DEPTH_TEST)
				.setCullState(Types.CULL).setLightmapState(Types.NO_LIGHTMAP).setOverlayState(Types.NO_OVERLAY)
				.setWriteMaskState(Types.COLOR_WRITE).createCompositeState(false));
		/**
		 * Additive glow from the glow atlas, also without depth writes.
		 */
		static final RenderType GLOW = create("divinity_behemoth_glow", DefaultVertexFormat.POSITION_TEX_COLOR,
			VertexFormat.Mode.QUADS, 16384, false, false,
			RenderType.CompositeState.builder().setShaderState(Types.TEXTURED)
				.setTextureState(new RenderStateShard.TextureStateShard(BehemothClient.GLOW_ATLAS, false, false))
				.setTransparencyState(Types.ADDITIVE_TRANSPARENCY).setDepthTestState(Types.LEQUAL_DEPTH_TEST)
				.setCullState(Types.CULL).setLightmapState(Types.NO_LIGHTMAP).setOverlayState(Types.NO_OVERLAY)
				.setWriteMaskState(Types.COLOR_WRITE).createCompositeState(false));

		private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
			boolean sort, Runnable setup, Runnable clear) {
			super(name, format, mode, size, crumbling, sort, setup, clear);
		}
	}

	// Maps view distances beyond a near band linearly into the room left before the far plane.
	private record Depth(double near, double limit, double from, double factor, boolean identity) {
		/**
		 * near is the terrain reach clamped between 35 and 70 percent of the far plane, and limit
		 * is 98.5 percent of it. With a far plane of 1024 and 12 chunks, terrain is √(192²·2 +
		 * 102400) ≈ 420, so near ≈ 420 and limit ≈ 1009.
		 */
		static Depth of(Minecraft minecraft, double nearest, double farthest) {
			double far = minecraft.gameRenderer.getDepthFar();
			double renderDistance = minecraft.options.getEffectiveRenderDistance() * 16.0;
			double terrain = Math.sqrt(renderDistance * renderDistance * 2.0 + 102400.0);
			double near = Mth.clamp(terrain, far * 0.35, far * 0.7);
			double limit = far * 0.985;
			// If everything already lies inside limit, distances are left as they are.
			if (farthest <= limit) return new Depth(near, limit, 0.0, 1.0, true);
			// If even the nearest vertex lies past near, the whole range from nearest to farthest
			// maps onto near..limit. Otherwise only distances past near are squeezed: with near
			// 420, limit 1009 and farthest 5000, 5000 maps to 1009 and 300 stays 300.
			if (nearest >= near)
				return new Depth(near, limit, nearest, (limit - near) / Math.max(1.0, farthest - nearest), false);
			return new Depth(near, limit, near, (limit - near) / Math.max(1.0, farthest - near), false);
		}

		/**
		 * Linear from from onto near with slope factor. Distances below near pass through
		 * unchanged only when from equals near.
		 */
		double map(double d) {
			if (identity) return d;
			if (from == near && d <= near) return d;
			return near + (d - from) * factor;
		}
	}

	/**
	 * Growable sink for the mesh's quads in flat parallel arrays: 12 floats of position, 3 of
	 * normal, 8 of UV and 4 of light per quad, plus material, glow and inside flags. relative,
	 * distances, fog and seen are scratch arrays for draw and emit.
	 */
	private static final class Quads implements BehemothMesh.QuadSink {
		/**
		 * Room for 8192 quads at first; 98304, 24576, 65536 and 32768 are 8192 times 12, 3, 8 and
		 * 4.
		 */
		private static final int START = 8192;
		float[] xyz = new float[98304];
		float[] normal = new float[24576];
		float[] uv = new float[65536];
		float[] light = new float[32768];
		BehemothSkeleton.Material[] material = new BehemothSkeleton.Material[START];
		boolean[] glow = new boolean[START];
		boolean[] inside = new boolean[START];
		// Set while the quads being added are seen from the inside.
		boolean inner;
		private float[] relative = new float[98304];
		private float[] distances = new float[32768];
		private float[] fog = new float[32768];
		private boolean[] seen = new boolean[START];
		int count;

		/**
		 * Only the count resets, and the next quads overwrite the old data.
		 */
		void clear() {
			count = 0;
		}

		/**
		 * Each scratch array is replaced by one the size of the matching main array when n no
		 * longer fits; its contents are not kept.
		 */
		float[] relative(int n) {
			if (relative.length < n * 12) relative = new float[xyz.length];
			return relative;
		}

		float[] distances(int n) {
			if (distances.length < n * 4) distances = new float[light.length];
			return distances;
		}

		float[] fog(int n) {
			if (fog.length < n * 4) fog = new float[light.length];
			return fog;
		}

		boolean[] seen(int n) {
			if (seen.length < n) seen = new boolean[glow.length];
			return seen;
		}

		@Override
		public void quad(float[] p, float nx, float ny, float nz, float[] t, float[] shadow,
			BehemothSkeleton.Material m, boolean lit) {
			// When full, every per-quad array doubles at once so the indices stay aligned, taking
			// 8192 quads to 16384.
			if (count == material.length) {
				int size = count * 2;
				xyz = Arrays.copyOf(xyz, size * 12);
				normal = Arrays.copyOf(normal, size * 3);
				uv = Arrays.copyOf(uv, size * 8);
				light = Arrays.copyOf(light, size * 4);
				material = Arrays.copyOf(material, size);
				glow = Arrays.copyOf(glow, size);
				inside = Arrays.copyOf(inside, size);
			}
			System.arraycopy(p, 0, xyz, count * 12, 12);
			normal[count * 3] = nx;
			normal[count * 3 + 1] = ny;
			normal[count * 3 + 2] = nz;
			System.arraycopy(t, 0, uv, count * 8, 8);
			System.arraycopy(shadow, 0, light, count * 4, 4);
			material[count] = m;
			glow[count] = lit;
			// The inside flag is copied from inner as each quad is added.
			inside[count] = inner;
			count++;
		}
	}
}
