// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.api.physics.handle;

public class RigidBodyHandle {}
