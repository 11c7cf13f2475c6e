package com.welnorex.divinity.entity.archetype;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Items;

/**
 * The AI routines of the archetype mobs: staying still until awake, picking prey, the melee chase
 * and the bow's strafe-and-loose. Each is a {@link Goal}; {@link Prey} holds the target slot while
 * {@link Hunt} and {@link Bow} move and look, so they never fight over the same flags. All share
 * {@link ArchetypeRules#canHunt} as their one check of whether a target is still valid.
 */
final class ArchetypeGoals {
  private ArchetypeGoals() {}

  /**
   * Keeps the mob standing still until it is awake, watching the nearest prey meanwhile.
   */
  static final class Unfold extends Goal {
    private final Mob mob;

    Unfold(Mob mob) {
      this.mob = mob;
      setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
      return !ArchetypeRules.awake(mob);
    }

    /** The wait cannot be interrupted by other goals. */
    @Override
    public boolean isInterruptable() {
      // The goal holds MOVE and LOOK until canUse turns false.
      return false;
    }

    /** {@link #tick()} tracks the prey every tick. */
    @Override
    public boolean requiresUpdateEveryTick() {
      return true;
    }

    @Override
    public void start() {
      mob.getNavigation().stop();
    }

    @Override
    public void tick() {
      // Navigation is stopped every tick, not only in start, so no path moves the mob before it is
      // awake.
      mob.getNavigation().stop();
      var prey = ArchetypeRules.findPrey(mob);
      if (prey != null) {
        mob.getLookControl().setLookAt(prey, 10.0F, 10.0F);
      }
    }
  }

  /**
   * Targets the nearest prey once awake, rescanning on a short cadence and switching to a clearly
   * nearer player.
   */
  static final class Prey extends Goal {
    private final Mob mob;
    private int scan;

    Prey(Mob mob) {
      this.mob = mob;
      setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
      if (!ArchetypeRules.awake(mob)) return false;
      // After a check, canUse skips its next five calls. stop clears scan, so the first check
      // after losing a target rescans at once.
      if (scan > 0) {
        scan--;
        return false;
      }
      scan = 5;
      return ArchetypeRules.findPrey(mob) != null;
    }

    @Override
    public boolean canContinueToUse() {
      return ArchetypeRules.canHunt(mob, mob.getTarget());
    }

    @Override
    public void start() {
      // The prey is looked up again here rather than reused from canUse.
      mob.setTarget(ArchetypeRules.findPrey(mob));
      scan = 10;
    }

    @Override
    public void tick() {
      // While targeting, it rescans every 10 ticks.
      if (--scan > 0) return;
      scan = 10;
      var nearest = ArchetypeRules.findPrey(mob);
      var current = mob.getTarget();
      // only a clearly nearer player takes over the target
      if (nearest != null && nearest != current
          && (current == null
              || mob.distanceToSqr(nearest) < mob.distanceToSqr(current) * 0.6)) {
        mob.setTarget(nearest);
      }
    }

    @Override
    public void stop() {
      mob.setTarget(null);
      scan = 0;
    }
  }

  /**
   * The chase: walk to the target and strike at melee range, repathing on a cadence that widens
   * with distance (every 4-7 ticks up close, every 15 ticks far away). This goal owns the swing,
   * and -- via {@link #afterTick} -- whatever a subclass adds on top.
   */
  static class Hunt extends Goal {
    protected final PathfinderMob mob;
    protected final int interval;
    private final double speed;
    private final boolean strikes;
    private int cooldown;
    private int repath;

    Hunt(PathfinderMob mob, double speed, int interval, boolean strikes) {
      this.mob = mob;
      this.speed = speed;
      this.interval = interval;
      this.strikes = strikes;
      setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
      return ArchetypeRules.awake(mob) && ArchetypeRules.canHunt(mob, mob.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
      return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
      return true;
    }

    @Override
    public void start() {
      mob.setAggressive(true);
      repath = 0;
    }

    @Override
    public void stop() {
      mob.setAggressive(false);
      mob.getNavigation().stop();
    }

    /** Sets the ticks until the next strike is allowed. */
    void readyIn(int ticks) {
      cooldown = ticks;
    }

    /** Ticks left until the next strike. */
    protected int cooldown() {
      return cooldown;
    }

    @Override
    public void tick() {
      var target = mob.getTarget();
      if (target == null) return;
      // a special owns the body this tick: no gaze, no path, no swing, no routines
      if (ArchetypeSpecials.busy(mob)) {
        mob.getNavigation().stop();
        repath = 0;
        return;
      }
      mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
      var distance = mob.distanceToSqr(target);
      if (ArchetypeFlight.flying(mob)) {
        mob.getNavigation().stop();
        repath = 0;
      } else if (--repath <= 0) {
        // Distance is squared, so the bands are 32 and 16 blocks. Past 32 blocks it waits 15
        // ticks, past 16 it waits 10, and closer in it waits 4 to 7.
        repath = distance > 32.0 * 32.0 ? 15 : distance > 16.0 * 16.0 ? 10 : 4 + mob.getRandom().nextInt(4);
        if (!mob.getNavigation().moveTo(target, speed)) {
          repath += 10; // no route yet; look again shortly instead of every tick
        }
      }
      if (cooldown > 0) cooldown--;
      // A strike needs the cooldown spent, the target in reach and in line of sight. A swing
      // resets the cooldown to interval.
      if (strikes && cooldown <= 0 && ArchetypeRules.inReach(mob, target) && mob.getSensing().hasLineOfSight(target)) {
        cooldown = interval;
        mob.swing(InteractionHand.MAIN_HAND);
        mob.doHurtTarget(target);
      }
      afterTick();
    }

    /** The hook a subclass hangs off, run after the shared chase work of the tick. */
    protected void afterTick() {}
  }

  /**
   * The zombie's chase shows its aggressive pose only in the last half of the strike cool-down.
   * Everything else is the shared {@link Hunt}.
   */
  static final class ZombieHunt extends Hunt {
    ZombieHunt(PathfinderMob mob, double speed, int interval) {
      super(mob, speed, interval, true);
    }

    @Override
    protected void afterTick() {
      // This runs every tick and overrides the pose set in start. With interval 20, integer
      // halving makes it aggressive while cooldown is under 10.
      mob.setAggressive(cooldown() < interval / 2);
    }
  }

  /**
   * The skeleton's fight: strafing like {@code vanilla RangedBowAttackGoal}, and a
   * {@link ArchetypeSkeleton#volleyReady volley} instead of a single shot whenever the skeleton
   * allows one, decided before the string is drawn.
   */
  static final class Bow extends Goal {
    private final ArchetypeSkeleton mob;
    private final double speed;
    private final float rangeSqr;
    private final int draw;
    private final int rest;
    private int cooldown;
    private int seeTime;
    private int repath;
    /**
     * A value of -1 means not strafing. Zero or more counts the ticks since the last direction
     * roll.
     */
    private int strafeTime = -1;
    private boolean clockwise;
    private boolean backwards;
    private boolean volley;

    Bow(ArchetypeSkeleton mob, double speed, float range, int draw, int rest) {
      this.mob = mob;
      this.speed = speed;
      this.rangeSqr = range * range;
      this.draw = draw;
      this.rest = rest;
      setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
      return ArchetypeRules.awake(mob)
          && ArchetypeRules.canHunt(mob, mob.getTarget())
          && mob.isHolding(Items.BOW);
    }

    @Override
    public boolean canContinueToUse() {
      return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
      return true;
    }

    @Override
    public void start() {
      mob.setAggressive(true);
      repath = 0;
    }

    @Override
    public void stop() {
      mob.setAggressive(false);
      seeTime = 0;
      strafeTime = -1;
      mob.stopUsingItem();
      mob.getNavigation().stop();
      volley = false;
    }

    @Override
    public void tick() {
      var target = mob.getTarget();
      if (target == null) return;
      var distance = mob.distanceToSqr(target);
      var sees = mob.getSensing().hasLineOfSight(target);
      // If sight has just changed, the run restarts: seeTime counts ticks of unbroken sight upward
      // and ticks of lost sight downward.
      if (sees != seeTime > 0) seeTime = 0;
      seeTime += sees ? 1 : -1;
      // A planned volley is dropped once the skeleton reports it is no longer drawing one.
      volley &= mob.drawingVolley();

      // while flying, no pathing or strafing; a volley holds still; in range it strafes, else it closes in
      if (ArchetypeFlight.flying(mob)) {
        mob.getNavigation().stop();
        strafeTime = -1;
      } else if (volley) {
        mob.getNavigation().stop();
        mob.getMoveControl().strafe(0.0F, 0.0F);
        strafeTime = -1;
      } else if (distance <= rangeSqr && seeTime >= 20) {
        mob.getNavigation().stop();
        strafeTime++;
      } else {
        if (--repath <= 0) {
          repath = 8;
          mob.getNavigation().moveTo(target, speed);
        }
        strafeTime = -1;
      }

      // Every 20 strafing ticks, each direction flips with a 30% chance.
      if (strafeTime >= 20) {
        if (mob.getRandom().nextFloat() < 0.3F) clockwise = !clockwise;
        if (mob.getRandom().nextFloat() < 0.3F) backwards = !backwards;
        strafeTime = 0;
      }
      if (strafeTime > -1) {
        // These bands are on squared distance. With range 16, rangeSqr is 256: beyond 192 (about
        // 13.9 blocks) it steps in, and under 64 (8 blocks) it backs off.
        if (distance > rangeSqr * 0.75F) backwards = false;
        else if (distance < rangeSqr * 0.25F) backwards = true;
        mob.getMoveControl().strafe(backwards ? -0.5F : 0.5F, clockwise ? 0.5F : -0.5F);
        mob.lookAt(target, 30.0F, 30.0F);
      } else {
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
      }

      if (mob.isUsingItem()) {
        // The draw is abandoned only after more than 60 ticks without sight. A brief loss of sight
        // just pauses the release.
        if (!sees && seeTime < -60) {
          mob.stopUsingItem();
          volley = false;
        } else if (sees) {
          var drawn = mob.getTicksUsingItem();
          // A volley always draws for 22 ticks, whatever draw is set to.
          if (drawn >= (volley ? 22 : draw)) {
            mob.stopUsingItem();
            if (volley) {
              mob.performVolley(target, BowItem.getPowerForTime(drawn));
            } else {
              mob.performRangedAttack(target, BowItem.getPowerForTime(drawn));
            }
            volley = false;
            cooldown = rest;
          }
        }
      } else if (--cooldown <= 0 && seeTime >= -60) {
        mob.startUsingItem(ProjectileUtil.getWeaponHoldingHand(mob, Items.BOW));
        // Whether to volley is fixed here, at the start of the draw, and only while the target is
        // in sight.
        volley = sees && mob.volleyReady(target);
        if (volley) mob.beginVolley();
      }
    }
  }

}
