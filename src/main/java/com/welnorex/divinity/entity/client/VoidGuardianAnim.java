/*
 * Builds one frame of the Void Guardian's pose as 26 float channels. It starts from a breathing,
 * walk-driven base and can pull that base toward a crouched vigil pose. A keyframed pose for the
 * live or fading action goes on top, and a slumped stun pose is blended in last. The entity
 * overload reads the guardian's client-side action, fade, vigil and stun values and passes them as
 * plain numbers to the flat overload, which writes the finished pose into the caller's instance.
 * Poses combine only through copy and blend, which move channels through two static scratch
 * arrays. Those arrays and four static working poses are shared by all callers, so each sample
 * call overwrites them.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.VoidGuardianEntity;

import net.minecraft.util.Mth;

/**
 * Полные позы The Void Guardian (idle / walk / действие / стан) в стиле
 * {@link AncientGiantAnimation}. Рабочий снимок позы + {@link #sample} кадра.
 */
public final class VoidGuardianAnim {
    /**
     * Body, head and arm channels; the head values come from degree inputs that sample clamps and
     * converts to radians.
     */
    public float bodyX, bodyY, bodyZ;
    public float headX, headY;
    public float rArmX, rArmY, rArmZ, lArmX, lArmY, lArmZ;
    /**
     * Walk speed feeds skirt, lean and lift. Lean works on a much larger scale than the other
     * channels (speed × 14), so action keys for it use values like 24 rather than fractions.
     */
    public float skirt;
    public float lean;
    public float hover;
    public float spread;
    /**
     * Secondary channels. Eyes, halo, runes and mandala rest at 1 in the base pose, and actions
     * push them above 1. Wrap, tremble, haloSpin and mandalaSpin rest at 0, and shell is non-zero
     * only in the guard state.
     */
    public float wrap, lift, flap, eyes, halo, haloSpin, runes, shell, tremble, mandala, mandalaSpin;

    // ---- дескриптор каналов: порядок записи == порядку чтения -------------
    private static final int CHANNELS = 26;
    /**
     * Shared by every instance, so each copy or blend overwrites what the previous call left here.
     * A new channel must be added to CHANNELS, write and read at the same index.
     */
    private static final float[] SCRATCH_A = new float[CHANNELS];
    /**
     * Holds the target pose, and is used only by blend.
     */
    private static final float[] SCRATCH_B = new float[CHANNELS];

    /** {@code this = other}. */
    public void copy(VoidGuardianAnim other) {
        // Packing other first and then unpacking into this also works when other is this, because
        // the values pass through the array.
        other.write(SCRATCH_A);
        read(SCRATCH_A);
    }

    /** {@code this = lerp(this, to, w)}. При {@code w <= 0} — no‑op. */
    public void blend(VoidGuardianAnim to, float w) {
        // A zero or negative weight returns before the scratch arrays are touched, so the pose
        // stays exactly as it was.
        if (w <= 0.0F) return;
        write(SCRATCH_A);
        to.write(SCRATCH_B);
        // Each channel moves linearly from this toward to. With lean 0 here, 24 in to and w =
        // 0.25, the result is 0 + 0.25 × 24 = 6. At w = 1 the result equals to exactly.
        for (int i = 0; i < CHANNELS; i++)
            SCRATCH_A[i] = Mth.lerp(w, SCRATCH_A[i], SCRATCH_B[i]);
        read(SCRATCH_A);
    }

    /**
     * Slots 20 to 23 hold runes, tremble, shell and haloSpin, which is not the field declaration
     * order. Read must use exactly this mapping.
     */
    private void write(float[] v) {
        v[0] = bodyX; v[1] = bodyY; v[2] = bodyZ;
        v[3] = headX; v[4] = headY;
        v[5] = rArmX; v[6] = rArmY; v[7] = rArmZ;
        v[8] = lArmX; v[9] = lArmY; v[10] = lArmZ;
        v[11] = skirt; v[12] = lean; v[13] = hover; v[14] = spread;
        v[15] = wrap; v[16] = lift; v[17] = flap; v[18] = eyes; v[19] = halo;
        v[20] = runes; v[21] = tremble; v[22] = shell; v[23] = haloSpin; v[24] = mandala; v[25] = mandalaSpin;
    }

    /**
     * Inverse of write. Each slot must go back to the field it came from, or copy and blend would
     * swap channels between each other.
     */
    private void read(float[] v) {
        bodyX = v[0]; bodyY = v[1]; bodyZ = v[2];
        headX = v[3]; headY = v[4];
        rArmX = v[5]; rArmY = v[6]; rArmZ = v[7];
        lArmX = v[8]; lArmY = v[9]; lArmZ = v[10];
        skirt = v[11];
        lean = v[12]; hover = v[13]; spread = v[14];
        wrap = v[15]; lift = v[16]; flap = v[17]; eyes = v[18]; halo = v[19];
        runes = v[20]; tremble = v[21];
        shell = v[22]; haloSpin = v[23];
        mandala = v[24]; mandalaSpin = v[25];
    }

    // ---- рабочие снимки (zero-alloc) ----
    private static final VoidGuardianAnim BASE = new VoidGuardianAnim();
    /**
     * Like BASE, these poses are reused every frame instead of being allocated. BASE assigns all
     * 26 channels directly. The other three start with a full copy before their own channels are
     * set, so nothing from a previous frame carries over.
     */
    private static final VoidGuardianAnim ACTION = new VoidGuardianAnim();
    private static final VoidGuardianAnim VIGIL = new VoidGuardianAnim();
    private static final VoidGuardianAnim STUN = new VoidGuardianAnim();

    /** Сэмпл живущего энтити. */
    public static void sample(VoidGuardianEntity guardian, float partialTick,
            float speed, float headYaw, float headPitch, VoidGuardianAnim out) {
        int action = guardian.getClientAction();
        float age = guardian.getClientActionAge(partialTick);
        int param = guardian.getClientActionParam();
        float weight = 1.0F;
        // Нет текущего акта — доигрываем угасающий прошлый.
        if (action == VoidGuardianEntity.ACTION_NONE) {
            action = guardian.getClientFadeAction();
            age = guardian.getClientFadeAge();
            param = guardian.getClientFadeParam();
            weight = guardian.getClientFadeWeight(partialTick);
        } else if (action != VoidGuardianEntity.ACTION_AWAKEN) {
            weight = Mth.clamp(age / 3.0F, 0.0F, 1.0F); // короткий wind-up в 3 тика
        }

        // Animation time is tickCount plus partialTick, so every sine wave in the pose moves
        // between ticks. Vigil and stun are fetched as 0..1 weights.
        sample(guardian.tickCount + partialTick, speed, headYaw, headPitch,
                guardian.getCombatState(), guardian.getClientVigil(partialTick),
                action, age, param, weight, guardian.getClientStun(partialTick), out);
    }

    /**
     * Сэмпл кадра. Стейт передаётся плоскими значениями, не интерфейсом энтити.
     *
     * @param time единое время анимации (tickCount + partialTick)
     * @param speed скорость ходьбы
     * @param combatState боевое состояние; при 0 видна оболочка
     * @param vigil 0..1 вес позы бдения
     * @param action номер акта, 0 — нет акта
     * @param actionAge тиков с начала акта (фаза считается от неё)
     * @param actionParam параметр акта (момент удара или число повторов)
     * @param actionWeight 0..1 blend актовой позы поверх базы + затухание старого
     * @param stun 0..1 вес оглушения
     * @param out куда складывать позу
     */
    public static void sample(float time, float speed, float headYaw, float headPitch,
                              int combatState, float vigil,
                              int action, float actionAge, int actionParam, float actionWeight,
                              float stun, VoidGuardianAnim out) {
        float t = time;

        // ================= База: idle / ходьба ==================================
        VoidGuardianAnim b = BASE;
        // One breathing sine drives both bodyX and spread, so the torso and wings swell together.
        // At a rate of 0.07 a full breath takes 2π / 0.07 ≈ 90 ticks.
        float breath = Mth.sin(t * 0.07F);
        b.bodyX = 0.05F + 0.02F * breath;
        b.bodyY = 0f; b.bodyZ = 0f;
        // Pitch is limited to ±45 degrees and yaw to ±40 before conversion. A yaw of 60 degrees
        // therefore gives 40 × DEG_TO_RAD ≈ 0.698 rad.
        b.headX = -0.05F + Mth.clamp(headPitch, -45f, 45f) * Mth.DEG_TO_RAD;
        b.headY = Mth.clamp(headYaw, -40f, 40f) * Mth.DEG_TO_RAD;
        // Both arms sway on the same 0.06 wave, with the left offset by 1.3 radians so they are
        // out of step. Each arm also shifts by −0.25 per unit of speed.
        b.rArmX = -0.18F + 0.05F * Mth.sin(t * 0.06F) - speed * 0.25F;
        b.rArmY = 0f;
        b.rArmZ = 0.24F + 0.04F * Mth.sin(t * 0.05F);
        b.lArmX = -0.18F + 0.05F * Mth.sin(t * 0.06F + 1.3F) - speed * 0.25F;
        b.lArmY = 0f;
        b.lArmZ = -0.24F - 0.04F * Mth.sin(t * 0.05F + 1.3F);
        // At speed 0.5 the skirt gains 0.45, lean becomes 7, and lift (set below) drops from 0.10
        // to −0.10.
        b.skirt = 0.06F * Mth.sin(t * 0.08F) + speed * 0.9F;
        b.lean = speed * 14.0F;
        b.hover = 0.14F * Mth.sin(t * 0.05F);
        b.spread = 0.82F + 0.06F * breath;
        b.wrap = 0f; b.lift = 0.10F - speed * 0.4F;
        b.flap = 0.12F;
        b.eyes = 1f; b.halo = 1f;
        b.haloSpin = 0f; b.runes = 1f;
        b.tremble = 0f;
        b.mandala = 1f;
        b.mandalaSpin = 0f;
        // The shell shows only in STATE_GUARD, pulsing between 0.43 and 0.67; any other combat
        // state gives 0.
        b.shell = (combatState == VoidGuardianEntity.STATE_GUARD) ? (0.55F + 0.12F * Mth.sin(t * 0.11F)) : 0f;

        // Skipped at zero vigil. At vigil 1 the base becomes exactly the vigil pose.
        if (vigil > 0f) {
            VoidGuardianAnim v = VIGIL;
            // Starting from the base keeps the channels vigil does not set (bodyY, bodyZ,
            // haloSpin, tremble, mandalaSpin). The result is blended back into b itself, so both
            // the output and every action pose build on the vigil-adjusted base.
            v.copy(b);
            v.bodyX = 0.28F;
            v.headX = 0.62F; v.headY = 0f;
            v.rArmX = -0.62F; v.rArmY = 0.32F; v.rArmZ = -0.22F;
            v.lArmX = -0.62F; v.lArmY = -0.32F; v.lArmZ = 0.22F;
            v.skirt = 0.04F * Mth.sin(t * 0.05F);
            v.lean = 4f;
            v.hover = -0.9F + 0.06F * Mth.sin(t * 0.04F);
            v.spread = 0.04F; v.wrap = 0.30F; v.lift = -0.35F; v.flap = 0.02F;
            v.eyes = 0.28F; v.halo = 0.4F; v.runes = 0.45F; v.shell = 0.18F;
            // AWAKEN's opening keys repeat these vigil numbers (head 0.62, body 0.28, arms −0.62,
            // hover −0.9 and so on). If you change them here, change them there too.
            v.mandala = 0f;
            b.blend(v, vigil);
        }

        // Out gets the base before the action. When there is no action, or the action number is
        // unknown, the result is the base alone.
        out.copy(b);

        // ================= Акт: поза хода (0..1) поверх базы ==================
        if (action != VoidGuardianEntity.ACTION_NONE && actionWeight > 0f) {
            VoidGuardianAnim a = ACTION;
            // Starting from a copy of b means any channel a case leaves unset stays at its base
            // value. The keys can also use b's values as rest positions.
            a.copy(b);
            // ActionPose gets actionAge as its local time. A false return for an unknown action
            // leaves out untouched.
            if (actionPose(action, actionAge, actionParam, t, b, a)) {
                out.blend(a, actionWeight);
            }
        }

        // ================= Оглушение ===========================================
        // Обмякшая поза; глаза, нимб и мандала мерцают (произведение двух синусов).
        if (stun > 0f) {
            VoidGuardianAnim s = STUN;
            // Copying out puts the stun pose on top of any action already blended in. At stun 1 it
            // replaces everything except the channels it does not set: bodyY, bodyZ, skirt,
            // haloSpin and mandalaSpin.
            s.copy(out);
            // The product of two sines stays within −1..1, so flicker stays within 0..1. At
            // flicker 1 eyes reach 0.5, halo 0.4 and mandala 0.35; at 0 they fall to 0.15, 0.1 and
            // 0.2.
            float flicker = 0.5F + 0.5F * Mth.sin(t * 2.3F) * Mth.sin(t * 0.7F);
            s.bodyX = 0.48F;
            s.headX = 0.72F; s.headY = 0f;
            s.rArmX = 0.12F; s.rArmY = 0f; s.rArmZ = 0.06F;
            s.lArmX = 0.12F; s.lArmY = 0f; s.lArmZ = -0.06F;
            s.lean = 10f; s.hover = -0.7F; s.spread = 0.28F; s.wrap = 0f;
            s.lift = -1f; s.flap = 0f;
            s.eyes = 0.15F + 0.35F * flicker;
            s.halo = 0.1F + 0.3F * flicker;
            s.runes = 0.15F;
            s.shell = 0f; s.tremble = 0.08F + 0f;
            s.mandala = 0.2F + 0.15F * flicker;
            out.blend(s, stun);
        }
    }

    /** Поза акта по ключевым кадрам; false — для неизвестного акта. */
    private static boolean actionPose(int action, float t, int param, float time,
            VoidGuardianAnim b, VoidGuardianAnim a) {
        // Each case passes t and then alternating key times and values, starting at time 0 or at a
        // later start tick. A final key set to a b value aims the channel back at its base pose by
        // the action's end.
        switch (action) {
            case VoidGuardianEntity.ACTION_STRIKE -> {
                // Замах за param тиков, удар и долгий отвод.
                float w = Math.max(1, param);
                float d = VoidGuardianEntity.STRIKE_DASH_TICKS;
                // End covers wind-up, dash and recovery, and it is the last key for every channel
                // that returns to base.
                float end = w + d + VoidGuardianEntity.STRIKE_RECOVER_TICKS;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, w * 0.6F, -2.75F, w, -2.85F, w + 2F, -0.20F, w + 4F, 0.55F, w + d, 0.35F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, w, 0.35F, w + 3F, -0.75F, w + d, -0.6F, end, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, w, 0.55F, w + 3F, 0.15F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, w, -0.70F, w + 3F, 0.35F, end, b.lArmX);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, w, -0.45F, w + 3F, -0.30F, end, b.lArmZ);
                a.bodyY = AncientGiantAnimation.key(t, 0, 0f, w, 0.45F, w + 3F, -0.50F, w + d, -0.35F, end, 0f);
                a.bodyX = AncientGiantAnimation.key(t, 0, b.bodyX, w, -0.12F, w + 2F, 0.30F, w + d, 0.25F, end, b.bodyX);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, w, -0.15F, w + 2F, 0.12F, end, b.headX);
                a.lean = AncientGiantAnimation.key(t, 0, 0f, w, -8f, w + 2F, 24f, w + d, 18f, end, 0f);
                a.skirt = AncientGiantAnimation.key(t, 0, b.skirt, w + 1F, 0.20F, w + 3F, 1.00F, w + d, 0.80F, end, b.skirt);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, w, 1.30F, w + 1F, 1.45F, w + 3F, 0.55F, w + d, 0.60F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, w, 0.50F, w + 3F, -0.35F, end, b.lift);
                // Flap is held at 0 for the whole strike instead of being keyed.
                a.flap = 0f; a.eyes = AncientGiantAnimation.key(t, 0, 1f, w, 2.30F, w + 3F, 1.80F, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, w, 1.80F, end, 1f);
                a.tremble = AncientGiantAnimation.key(t, 0, 0f, w - 1F, 0.07F, w, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_LANCES -> {
                // Серия из param залпов каждые 3 тика с отдачей левой руки.
                float s = VoidGuardianEntity.LANCE_SUMMON_TICKS;
                // F is the start of the last volley. With param 3, volleys begin at s, s + gap and
                // s + 2 × gap, so f = s + 2 × gap. Param 0 or 1 gives f = s.
                float gap = VoidGuardianEntity.LANCE_INTERVAL, f = s + Math.max(0, param - 1) * gap;
                float end = f + VoidGuardianEntity.LANCE_RECOVER_TICKS; float recoil = 0f;
                // Each volley adds a 3-tick half-sine pulse, and the strongest pulse covering t
                // wins. At 1.5 ticks after a volley, recoil is sin(π/2) = 1, which adds 0.28 to
                // lArmX and −4 to lean. At least one volley is checked even when param is 0.
                for (int i = 0; i < Math.max(1, param); i++) {
                    float since = t - (s + i * gap);
                    if (since >= 0f && since < 3f) recoil = Math.max(recoil, Mth.sin(since / 3f * Mth.PI));
                }
                // The arm keys at tick 8 and the spread and lift keys at tick 10 are fixed and do
                // not follow LANCE_SUMMON_TICKS.
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, 8F, -2.30F, f, -2.20F, end, b.lArmX) + 0.28F * recoil;
                a.lArmY = AncientGiantAnimation.key(t, 0, 0f, 8F, 0.20F, f, 0.20F, end, 0f);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, 8F, -0.25F, f, -0.25F, end, b.lArmZ);
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, 8F, 0.35F, f, 0.35F, end, b.rArmX);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, 8F, 0.55F, f, 0.55F, end, b.rArmZ);
                a.bodyY = AncientGiantAnimation.key(t, 0, 0f, 8F, 0.25F, f, 0.25F, end, 0f);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, 8F, -0.12F, end, b.headX);
                a.lean = -4f * recoil;
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, 10F, 1.35F, f, 1.30F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, 10F, 0.70F, f, 0.60F, end, b.lift);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, s, 1.60F, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, s, 1.50F, end, 1f);
                a.halo = AncientGiantAnimation.key(t, 0, 1f, s, 1.50F, end, 1f);
                a.haloSpin = AncientGiantAnimation.key(t, 0, 0f, s, 2f, end, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_EXILE -> {
                // Правая рука вытянута вперёд, рывок на c-м тике.
                float c = Math.max(1, param), end = c + VoidGuardianEntity.EXILE_RECOVER_TICKS;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, 6F, -1.55F, c, -1.62F, c + 2F, -1.05F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, 6F, 0.15F, c, 0.15F, end, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, 6F, 0.05F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, 6F, 0.30F, c, 0.30F, end, b.lArmX);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, 6F, -0.50F, c, -0.50F, end, b.lArmZ);
                a.bodyY = AncientGiantAnimation.key(t, 0, 0f, 6F, -0.30F, c, -0.30F, end, 0f);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, 6F, 0.12F, end, b.headX);
                a.lean = AncientGiantAnimation.key(t, c, 0f, c + 2F, -6f, c + 10F, 0f);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, 8F, 0.95F, end, b.spread);
                // Tremble builds from 0.02 at c − 6 to 0.06 at c, then stops a tick later.
                a.tremble = AncientGiantAnimation.key(t, 0, 0f, c - 6F, 0.02F, c, 0.06F, c + 1F, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, c, 2.10F, c + 4F, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, c, 1.80F, end, 1f);
                return true;
            }
            case VoidGuardianEntity.ACTION_SEAL -> {
                // Обе руки вперёд, крылья обёрнуты; долгое удержание до h.
                float r = VoidGuardianEntity.SEAL_RISE_TICKS, h = r + VoidGuardianEntity.SEAL_HOLD_TICKS, end = VoidGuardianEntity.SEAL_TOTAL_TICKS;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, 8F, -1.35F, h, -1.35F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, 8F, 0.28F, h, 0.28F, end, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, 8F, -0.38F, h, -0.38F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, 8F, -1.35F, h, -1.35F, end, b.lArmX);
                a.lArmY = AncientGiantAnimation.key(t, 0, 0f, 8F, -0.28F, h, -0.28F, end, 0f);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, 8F, 0.38F, h, 0.38F, end, b.lArmZ);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, 8F, 0.35F, h, 0.35F, end, b.headX);
                a.bodyX = AncientGiantAnimation.key(t, 0, b.bodyX, 8F, 0.12F, h, 0.12F, end, b.bodyX);
                a.wrap = AncientGiantAnimation.key(t, 0, 0f, r, 0.85F, h, 0.85F, end, 0f);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, r, 0.75F, h, 0.75F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, r, 0.20F, end, b.lift);
                a.flap = 0f;
                // Tremble starts only at r and is keyed back to 0 two ticks after the hold ends.
                a.tremble = AncientGiantAnimation.key(t, r, 0f, r + 4F, 0.025F, h, 0.025F, h + 2F, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, r, 1.70F, h, 1.70F, end, 1f);
                a.halo = AncientGiantAnimation.key(t, 0, 1f, r, 1.80F, h, 1.80F, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, r, 1.70F, h, 1.70F, end, 1f);
                a.haloSpin = AncientGiantAnimation.key(t, 0, 0f, r, 3f, h, 3f, end, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_NOVA -> {
                // Руки скрещены в обёрнутых крыльях, на r-м тике резко распахиваются.
                float r = VoidGuardianEntity.NOVA_RELEASE_TICK, end = r + 18F;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, 10F, -1.25F, r, -1.30F, r + 2F, -0.35F, r + 10F, -0.30F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, 10F, 0.50F, r, 0.50F, r + 2F, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, 10F, -0.85F, r, -0.90F, r + 2F, 1.55F, r + 10F, 1.35F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, 10F, -1.25F, r, -1.30F, r + 2F, -0.35F, r + 10F, -0.30F, end, b.lArmX);
                a.lArmY = AncientGiantAnimation.key(t, 0, 0f, 10F, -0.50F, r, -0.50F, r + 2F, 0f);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, 10F, 0.85F, r, 0.90F, r + 2F, -1.55F, r + 10F, -1.35F, end, b.lArmZ);
                a.bodyX = AncientGiantAnimation.key(t, 0, b.bodyX, 10F, 0.30F, r, 0.35F, r + 2F, -0.25F, r + 10F, -0.15F, end, b.bodyX);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, 10F, 0.40F, r, 0.45F, r + 2F, -0.45F, r + 10F, -0.30F, end, b.headX);
                // Wrap opens from 0.95 to 0 in just two ticks after r.
                a.wrap = AncientGiantAnimation.key(t, 0, 0f, 10F, 0.90F, r, 0.95F, r + 2F, 0f);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, 10F, 0.50F, r, 0.45F, r + 2F, 1.65F, r + 10F, 1.40F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, r, 0f, r + 2F, 0.60F, end, b.lift);
                a.flap = 0f;
                a.lean = AncientGiantAnimation.key(t, 0, 0f, 10F, 10f, r, 12f, r + 2F, -12f, r + 10F, -6f, end, 0f);
                // Tremble ramps up from tick 2 to 0.06 a tick before release, then drops to 0 at
                // r.
                a.tremble = AncientGiantAnimation.key(t, 2F, 0f, r - 1F, 0.06F, r, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, r, 2.30F, r + 6F, 1.30F, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, r, 2.40F, r + 6F, 1.20F, end, 1f);
                return true;
            }
            case VoidGuardianEntity.ACTION_NEANT -> {
                // Долгий подъём рук над головой и зависание, удар вниз на r-м тике.
                float r = VoidGuardianEntity.NEANT_RELEASE_TICK, end = VoidGuardianEntity.NEANT_TOTAL_TICKS;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, 12F, -2.60F, r - 2F, -2.95F, r + 2F, -0.55F, r + 16F, -0.40F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, 12F, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, 12F, 0.60F, r - 2F, 0.50F, r + 2F, 1.25F, r + 16F, 1.00F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, 12F, -2.60F, r - 2F, -2.95F, r + 2F, -0.55F, r + 16F, -0.40F, end, b.lArmX);
                a.lArmY = AncientGiantAnimation.key(t, 0, 0f, 12F, 0f);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, 12F, -0.60F, r - 2F, -0.50F, r + 2F, -1.25F, r + 16F, -1.00F, end, b.lArmZ);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, 12F, -0.30F, r - 2F, -0.40F, r + 2F, 0.25F, r + 16F, 0.10F, end, b.headX);
                a.headY = AncientGiantAnimation.key(t, 0, b.headY, 12F, 0f, end, b.headY);
                a.bodyX = AncientGiantAnimation.key(t, 0, b.bodyX, 12F, -0.20F, r - 2F, -0.30F, r + 2F, 0.35F, r + 16F, 0.20F, end, b.bodyX);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, 12F, 1.50F, r - 2F, 1.55F, r + 2F, 1.80F, r + 16F, 1.40F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, 12F, 0.85F, r - 2F, 0.95F, r + 2F, 0.30F, end, b.lift);
                a.flap = AncientGiantAnimation.key(t, 0, b.flap, 12F, 0.05F, end, b.flap);
                // Hover climbs to 0.90 at the slam and drops to 0.20 four ticks later.
                a.hover = AncientGiantAnimation.key(t, 0, b.hover, 20F, 0.80F, r, 0.90F, r + 4F, 0.20F, end, b.hover);
                a.lean = AncientGiantAnimation.key(t, r, 0f, r + 2F, 16f, r + 16F, 6f, end, 0f);
                a.skirt = AncientGiantAnimation.key(t, 0, b.skirt, r - 2F, -0.20F, r + 2F, 0.70F, end, b.skirt);
                a.tremble = AncientGiantAnimation.key(t, 10F, 0f, r - 2F, 0.12F, r, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, r, 3f, r + 10F, 1.60F, end, 1f);
                a.halo = AncientGiantAnimation.key(t, 0, 1f, r, 3f, r + 10F, 1.50F, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, r, 2.60F, r + 10F, 1.40F, end, 1f);
                // Both spins peak at r and are keyed back to 0 by r + 20 for the halo and r + 16
                // for the mandala.
                a.haloSpin = AncientGiantAnimation.key(t, 0, 0f, r, 7f, r + 20F, 0f);
                // The shell is forced off for the whole action.
                a.shell = 0f;
                a.mandala = AncientGiantAnimation.key(t, 0, 1f, r, 1.60F, r + 10F, 1.20F, end, 1f);
                a.mandalaSpin = AncientGiantAnimation.key(t, 0, 0f, r, 6f, r + 16F, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_AWAKEN -> {
                // Пробуждение: ключи стартуют со значений позы бдения.
                float r = VoidGuardianEntity.AWAKEN_ROAR_TICK, end = VoidGuardianEntity.AWAKEN_TOTAL_TICKS;
                a.headX = AncientGiantAnimation.key(t, 0, 0.62F, 10F, 0.10F, r, -0.45F, 24F, -0.20F, end, b.headX);
                a.headY = AncientGiantAnimation.key(t, 0, 0f, r, 0f, end, b.headY);
                a.bodyX = AncientGiantAnimation.key(t, 0, 0.28F, 12F, -0.05F, r, -0.16F, end, b.bodyX);
                a.rArmX = AncientGiantAnimation.key(t, 0, -0.62F, 12F, -0.45F, r, -0.80F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0.32F, 12F, 0f, end, b.rArmY);
                a.rArmZ = AncientGiantAnimation.key(t, 0, -0.22F, 12F, 0.55F, r, 1.05F, 26F, 0.80F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, -0.62F, 12F, -0.45F, r, -0.80F, end, b.lArmX);
                a.lArmY = AncientGiantAnimation.key(t, 0, -0.32F, 12F, 0f, end, b.lArmY);
                a.lArmZ = AncientGiantAnimation.key(t, 0, 0.22F, 12F, -0.55F, r, -1.05F, 26F, -0.80F, end, b.lArmZ);
                a.spread = AncientGiantAnimation.key(t, 0, 0.04F, 10F, 0.30F, r, 1.40F, 24F, 1.10F, end, b.spread);
                // Wrap opens from the vigil value of 0.30 to 0 by tick 12.
                a.wrap = AncientGiantAnimation.key(t, 0, 0.30F, 12F, 0f);
                a.lift = AncientGiantAnimation.key(t, 0, -0.35F, r, 0.55F, end, b.lift);
                a.flap = AncientGiantAnimation.key(t, r, 0f, r + 2F, 0.50F, end, b.flap);
                a.hover = AncientGiantAnimation.key(t, 0, -0.90F, r, 0.50F, end, b.hover);
                // Lean is keyed to finish at tick 30 rather than at end.
                a.lean = AncientGiantAnimation.key(t, 0, 4f, r, 0f, r + 2F, -6f, 30F, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 0.28F, 8F, 0.60F, r, 2.60F, 26F, 1.40F, end, 1f);
                a.halo = AncientGiantAnimation.key(t, 0, 0.40F, r, 2f, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 0.45F, r, 1.80F, end, 1f);
                a.haloSpin = AncientGiantAnimation.key(t, r - 2F, 0f, r, 4f, end, 0f);
                a.shell = AncientGiantAnimation.key(t, 0, 0.18F, r, 0.90F, end, b.shell);
                a.tremble = AncientGiantAnimation.key(t, 8F, 0f, r - 1F, 0.05F, r, 0f);
                // The mandala stays at 0 until two ticks before r, then flares to 1.40 by r + 4.
                a.mandala = AncientGiantAnimation.key(t, 0, 0f, r - 2F, 0f, r + 4F, 1.40F, end, 1f);
                a.mandalaSpin = AncientGiantAnimation.key(t, r, 0f, r + 2F, 3f, end, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_REFLECT -> {
                // Руки разведены в стороны, на w-м тике — бросок вперёд.
                float w = Math.max(1, param);
                float d = 8F;
                float end = w + d + VoidGuardianEntity.REFLECT_RECOVER_TICKS;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, w * 0.5F, -0.60F, w, -0.70F, w + 2F, -1.45F, w + d, -1.30F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, w, 0f, w + 2F, -0.30F, end, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, w * 0.5F, 1.35F, w, 1.40F, w + 2F, 0.20F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, w * 0.5F, -0.60F, w, -0.70F, w + 2F, -1.45F, w + d, -1.30F, end, b.lArmX);
                a.lArmY = AncientGiantAnimation.key(t, 0, 0f, w, 0f, w + 2F, 0.30F, end, 0f);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, w * 0.5F, -1.35F, w, -1.40F, w + 2F, -0.20F, end, b.lArmZ);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, w * 0.5F, 0.25F, w, 0.30F, w + 2F, 0f, end, b.headX);
                a.bodyX = AncientGiantAnimation.key(t, 0, b.bodyX, w, -0.10F, w + 2F, 0.30F, end, b.bodyX);
                a.lean = AncientGiantAnimation.key(t, 0, 0f, w, -6f, w + 2F, 26f, w + d, 20f, end, 0f);
                // The skirt is keyed only from w onward.
                a.skirt = AncientGiantAnimation.key(t, w, b.skirt, w + 3F, 1f, end, b.skirt);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, w * 0.5F, 1.50F, w, 1.55F, w + 2F, 0.50F, w + d, 0.55F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, w * 0.5F, 0.70F, w + 2F, -0.40F, end, b.lift);
                a.flap = 0f;
                a.tremble = AncientGiantAnimation.key(t, 0, 0f, w - 2F, 0.05F, w, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, w, 2.40F, w + 4F, 1.60F, end, 1f);
                a.mandala = AncientGiantAnimation.key(t, 0, 1f, w, 1.40F, end, 1f);
                a.mandalaSpin = AncientGiantAnimation.key(t, 0, 0f, w, 3f, end, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_CONSTELLATION -> {
                // Короткий взмах правой рукой.
                float end = VoidGuardianEntity.CONSTELLATION_CAST_TICKS;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, 5F, -2.60F, 11F, -2.10F, end, b.rArmX);
                a.rArmY = AncientGiantAnimation.key(t, 0, 0f, 5F, 0.45F, 11F, -0.45F, end, 0f);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, 5F, 0.35F, end, b.rArmZ);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, 5F, -0.50F, end, b.lArmZ);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, 5F, -0.25F, end, b.headX);
                a.bodyY = AncientGiantAnimation.key(t, 0, 0f, 5F, -0.15F, 11F, 0.15F, end, 0f);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, 5F, 1.20F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, 5F, 0.50F, end, b.lift);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, 5F, 1.70F, end, 1f);
                a.halo = AncientGiantAnimation.key(t, 0, 1f, 5F, 1.80F, end, 1f);
                a.haloSpin = AncientGiantAnimation.key(t, 0, 0f, 5F, 3f, end, 0f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, 5F, 1.60F, end, 1f);
                return true;
            }
            case VoidGuardianEntity.ACTION_HORIZON -> {
                // Замах над головой, удар на s-м тике и удержание, которое растёт с param.
                float s = VoidGuardianEntity.HORIZON_SLAM_TICK;
                // End grows by HORIZON_INTERVAL for each repeat beyond the first, plus 29 ticks,
                // and hold sits 8 ticks before end. With param 1, end = s + 29 and hold = s + 21;
                // param 3 pushes both later by 2 × HORIZON_INTERVAL.
                float end = s + Math.max(0, param - 1) * VoidGuardianEntity.HORIZON_INTERVAL + 25F + 4F;
                float hold = end - 8F;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, s - 6F, -2.80F, s - 1F, -2.60F, s + 1F, -0.75F, hold, -0.70F, end, b.rArmX);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, s - 6F, 0.40F, s + 1F, 0.55F, hold, 0.55F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, s - 6F, -2.80F, s - 1F, -2.60F, s + 1F, -0.75F, hold, -0.70F, end, b.lArmX);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, s - 6F, -0.40F, s + 1F, -0.55F, hold, -0.55F, end, b.lArmZ);
                a.bodyX = AncientGiantAnimation.key(t, 0, b.bodyX, s - 6F, -0.25F, s + 1F, 0.50F, hold, 0.45F, end, b.bodyX);
                a.headX = AncientGiantAnimation.key(t, 0, b.headX, s - 6F, -0.35F, s + 1F, 0.25F, hold, 0.20F, end, b.headX);
                a.lean = AncientGiantAnimation.key(t, 0, 0f, s - 6F, -8f, s + 1F, 18f, hold, 14f, end, 0f);
                a.hover = AncientGiantAnimation.key(t, 0, b.hover, s - 6F, 0.60F, s + 1F, -0.70F, hold, -0.60F, end, b.hover);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, s - 6F, 1.45F, s + 1F, 1.25F, hold, 1.20F, end, b.spread);
                a.lift = AncientGiantAnimation.key(t, 0, b.lift, s - 6F, 0.70F, s + 1F, -0.35F, hold, -0.30F, end, b.lift);
                // Flap is held at 0, and tremble stays at 0.04 from s + 2 until hold.
                a.flap = 0f; a.tremble = AncientGiantAnimation.key(t, s, 0f, s + 2F, 0.04F, hold, 0.04F, end, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, s, 2.20F, hold, 1.80F, end, 1f);
                a.runes = AncientGiantAnimation.key(t, 0, 1f, s, 2.40F, hold, 2.00F, end, 1f);
                a.mandala = AncientGiantAnimation.key(t, 0, 1f, s, 1.50F, hold, 1.30F, end, 1f);
                a.mandalaSpin = AncientGiantAnimation.key(t, 0, 0f, s, 4f, hold, 2f, end, 0f);
                return true;
            }
            case VoidGuardianEntity.ACTION_RIPOSTE -> {
                // Сжатие в обёрнутых крыльях, на r-м тике — вспышка оболочки и раскрытие.
                float r = VoidGuardianEntity.RIPOSTE_RELEASE_TICK, end = r + 12F;
                a.rArmX = AncientGiantAnimation.key(t, 0, b.rArmX, r - 4F, -1.20F, r, -1.25F, r + 2F, -0.40F, end, b.rArmX);
                a.rArmZ = AncientGiantAnimation.key(t, 0, b.rArmZ, r - 4F, -0.80F, r, -0.85F, r + 2F, 1.30F, end, b.rArmZ);
                a.lArmX = AncientGiantAnimation.key(t, 0, b.lArmX, r - 4F, -1.20F, r, -1.25F, r + 2F, -0.40F, end, b.lArmX);
                a.lArmZ = AncientGiantAnimation.key(t, 0, b.lArmZ, r - 4F, 0.80F, r, 0.85F, r + 2F, -1.30F, end, b.lArmZ);
                a.wrap = AncientGiantAnimation.key(t, 0, 0f, r - 4F, 0.80F, r, 0.85F, r + 2F, 0f);
                a.spread = AncientGiantAnimation.key(t, 0, b.spread, r, 0.60F, r + 2F, 1.50F, end, b.spread);
                a.lean = AncientGiantAnimation.key(t, 0, 0f, r, 8f, r + 2F, -8f, end, 0f);
                a.tremble = AncientGiantAnimation.key(t, 2F, 0f, r - 1F, 0.05F, r, 0f);
                a.eyes = AncientGiantAnimation.key(t, 0, 1f, r, 2.00F, end, 1f);
                a.shell = AncientGiantAnimation.key(t, 0, b.shell, r, 1.00F, r + 2F, 0.20F, end, b.shell);
                return true;
            }
        }
        // Unknown action numbers land here, and sample then skips the action blend.
        return false;
    }
}
