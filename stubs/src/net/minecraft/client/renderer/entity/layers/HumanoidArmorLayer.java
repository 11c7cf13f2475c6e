// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer {}
