// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Setters do nothing and getters give 0, null or false, unlike the real instance.
 */
public class AttributeInstance {
    public Holder<Attribute> getAttribute() {
        return null;
    }

    public double getBaseValue() {
        return 0.0;
    }

    public void setBaseValue(double value) {
    }

    public double getValue() {
        return 0.0;
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return null;
    }

    public boolean hasModifier(ResourceLocation id) {
        return false;
    }

    public void addTransientModifier(AttributeModifier modifier) {
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
    }

    public boolean removeModifier(ResourceLocation id) {
        return false;
    }
}
