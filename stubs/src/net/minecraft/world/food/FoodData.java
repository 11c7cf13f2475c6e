// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.food;

public class FoodData {
    public void addExhaustion(float exhaustion) {}
    public void setFoodLevel(int foodLevel) {}
    public void setSaturation(float saturation) {}
    public float getSaturationLevel() { return 0.0F; }
}
