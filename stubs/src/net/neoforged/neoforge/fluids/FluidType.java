// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.fluids;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;

public class FluidType {
    /**
     * Drops the properties in this stub, and getSound always gives null; NeoForge's FluidType
     * keeps these settings and returns the sound set for each action.
     */
    public FluidType(Properties properties) {
    }

    public SoundEvent getSound(SoundAction action) {
        return null;
    }

    public static final class Properties {
        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            return this;
        }

        public Properties density(int density) {
            return this;
        }

        public Properties viscosity(int viscosity) {
            return this;
        }

        public Properties motionScale(double motionScale) {
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            return this;
        }

        public Properties pathType(PathType pathType) {
            return this;
        }

        public Properties adjacentPathType(PathType adjacentPathType) {
            return this;
        }
    }
}
