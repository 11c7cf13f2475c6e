/*
 * Turns the reactor's thrust into motion of the sub-level it sits on. Each physics tick, the
 * thrust and nozzle from the base class become an impulse pointing away from the nozzle. That
 * impulse is placed at the block centre in a ForceTotal, which the rigid-body handle then applies.
 */
package com.welnorex.divinity.compat.sable;

import com.welnorex.divinity.block.entity.DivineReactorBlockEntity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * The reactor on a floating structure: each physics tick its thrust is applied as an impulse at the block's
 * centre, opposite the nozzle.
 */
public final class SableReactorBlockEntity extends DivineReactorBlockEntity implements BlockEntitySubLevelActor {

    /**
     * Scratch objects kept on the instance and refilled every tick rather than allocated per call.
     */
    private final ForceTotal forces = new ForceTotal();
    private final Vector3d point = new Vector3d();
    private final Vector3d impulse = new Vector3d();

    public SableReactorBlockEntity(final BlockPos pos, final BlockState state) {
        super(pos, state);
    }

    @Override
    public void sable$physicsTick(final ServerSubLevel subLevel, final RigidBodyHandle handle, final double timeStep) {
        final double thrust = this.thrust();
        if (thrust <= 0.0 || this.isRemoved()) {
            return;
        }
        final Direction nozzle = this.nozzle().getOpposite();
        final BlockPos pos = this.getBlockPos();
        this.point.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

        // Impulse is thrust times the step: thrust 200 over a 0.05 step gives 10, pointing up when
        // the nozzle faces down.
        final double i = thrust * timeStep;
        this.impulse.set(nozzle.getStepX() * i, nozzle.getStepY() * i, nozzle.getStepZ() * i);
        this.forces.applyImpulseAtPoint(subLevel, this.point, this.impulse);
        handle.applyForcesAndReset(this.forces);
    }
}
