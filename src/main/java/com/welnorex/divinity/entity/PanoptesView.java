package com.welnorex.divinity.entity;

import org.joml.Vector3f;

/**
 * The boss's render-state: the data the client view is drawn from.
 */
public interface PanoptesView {
    /**
     * Values returned by form() and previousForm().
     */
    int FORM_CUBE = 0, FORM_MENGER = 1, FORM_TESSERACT = 2,
            FORM_DEMIURGE = 3, FORM_TRUEFACE = 4, FORM_POINT = 5;

    int POSE_DORMANT = 0, POSE_AWAKEN = 1, POSE_HIGH = 2, POSE_DESCEND = 3, POSE_LOW = 4,
            POSE_RISE = 5, POSE_TRANSITION = 6, POSE_NAME = 7, POSE_DYING = 8, POSE_REWIND = 9;

    /**
     * Pose lengths in ticks; at 20 per second AWAKEN_TICKS lasts 8 s.
     */
    int AWAKEN_TICKS = 160;
    int DESCEND_TICKS = 30;
    int RISE_TICKS = 30;
    int TRANSITION_TICKS = 200;
    int NAME_TICKS = 240;
    /**
     * Tick offsets within the 240-tick NAME pose, spaced every 60 ticks.
     */
    int[] NAME_SYLLABLES = {60, 120, 180};
    int DYING_TICKS = 400;
    int REWIND_TICKS = 60;

    /**
     * Values returned by action().
     */
    int ACT_NONE = 0, ACT_CHARGE = 1, ACT_VICE = 2, ACT_FACE = 3, ACT_RECURSION = 4,
            ACT_SLICES = 5, ACT_ECHOES = 6, ACT_FOLD = 7, ACT_VERTEX_BEAMS = 8,
            ACT_SUNBEAM = 9, ACT_TIDE = 10, ACT_CRESCENT = 11, ACT_STARFALL = 12,
            ACT_ECLIPSE = 13, ACT_ARCHETYPES = 14, ACT_SKY_GAZE = 15, ACT_REWRITE = 16,
            ACT_PULSE = 17, ACT_STARS = 18, ACT_LIGHTHOUSE = 19,
            ACT_GUARDIANS = 20;
    int ACTION_FIRST = 1024;

    // --- form / morph ---
    int form();

    int previousForm();

    /** 0 = previous form, 1 = current. */
    float morph(float pt);

    // --- the theatre ---
    int pose();

    float poseAge(float pt);

    int action();

    /** Ticks into the action (partial tick smoothed). */
    float actionAge(float pt);

    /** Extra parameter of the current action. */
    int actionParam();

    // --- the true gaze ---
    int act();

    float time(float pt);

    /** Unit gaze direction. */
    Vector3f look(float pt);

    float open(float pt);

    float glitch(float pt);

    // --- artifact flags ---
    boolean vulnerable();

    default boolean guarded() {
        return false;
    }

    default float wounds() {
        return 0.0F;
    }
}
