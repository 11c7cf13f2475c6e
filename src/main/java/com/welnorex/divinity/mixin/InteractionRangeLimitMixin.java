/*
 * Takes over value sanitizing for a fixed set of attributes and clamps to a raised ceiling instead
 * of the attribute's own maximum; each attribute is matched by reference against the registered
 * vanilla instance.
 */
package com.welnorex.divinity.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Raises the clamp ceiling of interaction range, max health, attack damage, armor, armor
// toughness and scale attributes; all other attributes keep vanilla sanitizing.
@Mixin(RangedAttribute.class)
public abstract class InteractionRangeLimitMixin {
    private static final double DIVINITY_INTERACTION_RANGE_MAX = 4096.0D;
    private static final double DIVINITY_MAX_HEALTH_LIMIT = 100000000.0D;
    private static final double DIVINITY_COMBAT_ATTRIBUTE_LIMIT = 100000000.0D;
    /**
     * Same number as PlayerScaleLimitMixin's player cap, but this clamp covers the scale attribute
     * of any entity.
     */
    private static final double DIVINITY_PLAYER_SCALE_MAX = 64.0D;

    @Inject(method = "sanitizeValue", at = @At("HEAD"), cancellable = true)
    private void divinity$allowDivineInteractionRanges(double value, CallbackInfoReturnable<Double> cir) {
        RangedAttribute attribute = (RangedAttribute)(Object)this;
        double requiredMaximum;
        if (attribute == Attributes.ENTITY_INTERACTION_RANGE.value()
                || attribute == Attributes.BLOCK_INTERACTION_RANGE.value()) {
            requiredMaximum = DIVINITY_INTERACTION_RANGE_MAX;
        } else if (attribute == Attributes.MAX_HEALTH.value()) {
            requiredMaximum = DIVINITY_MAX_HEALTH_LIMIT;
        } else if (attribute == Attributes.ATTACK_DAMAGE.value()
                || attribute == Attributes.ARMOR.value()
                || attribute == Attributes.ARMOR_TOUGHNESS.value()) {
            requiredMaximum = DIVINITY_COMBAT_ATTRIBUTE_LIMIT;
        } else if (attribute == Attributes.SCALE.value()) {
            requiredMaximum = DIVINITY_PLAYER_SCALE_MAX;
        } else {
            // Any other attribute returns without a value set, so vanilla's own clamp runs.
            return;
        }

        // Taking the larger value means these constants can only raise a ceiling: a scale
        // attribute registered with a maximum of 16 ends up clamped at 64, while an attribute that
        // already allows more keeps its own maximum.
        double maximum = Math.max(attribute.getMaxValue(), requiredMaximum);
        // NaN maps to the minimum, as in vanilla; a max health of 5e8 clamps to 1e8, and a reach
        // of 10000 clamps to 4096.
        cir.setReturnValue(Double.isNaN(value)
                ? attribute.getMinValue() : Mth.clamp(value, attribute.getMinValue(), maximum));
    }
}
