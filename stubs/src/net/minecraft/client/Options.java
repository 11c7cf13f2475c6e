// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.Type.KEYSYM, 341, "key.categories.movement");
    public boolean hideGui;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> damageTiltStrength = new OptionInstance<>(1.0);
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> glintSpeed = new OptionInstance<>(0.5);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Double> damageTiltStrength() {
        return damageTiltStrength;
    }

    public OptionInstance<Double> darknessEffectScale() {
        return darknessEffectScale;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Double> glintSpeed() {
        return glintSpeed;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    /**
     * Always first person; the real Options returns whichever view the player has cycled to.
     */
    public CameraType getCameraType() {
        return CameraType.FIRST_PERSON;
    }

    /**
     * Zero here; the real value is the render distance in chunks.
     */
    public int getEffectiveRenderDistance() {
        return 0;
    }

    /**
     * Silent for every source, where the real Options returns the player's volume setting.
     */
    public float getSoundSourceVolume(SoundSource source) {
        return 0.0F;
    }
}
