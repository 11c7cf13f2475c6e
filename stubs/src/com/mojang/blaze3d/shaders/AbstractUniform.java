// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z, float w) {
    }

    public void set(Matrix4f matrix) {
    }
}
