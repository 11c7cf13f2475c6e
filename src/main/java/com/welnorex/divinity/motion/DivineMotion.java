/*
 * Holds a replaceable client flight hook. The default lambda declines every call by returning
 * false, and volatile makes a newly assigned hook visible across threads.
 */
package com.welnorex.divinity.motion;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 飞行移动钩子槽，缺省返回 false。
 */
public final class DivineMotion {
    private DivineMotion() {}

    /** 客户端钩子。 */
    public static volatile Travel client = (p, mv) -> false;

    @FunctionalInterface
    public interface Travel {
        boolean travel(Player player, Vec3 movement);
    }
}
