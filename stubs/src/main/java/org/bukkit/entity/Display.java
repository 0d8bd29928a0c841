// Stand-in of Paper's org.bukkit.entity.Display for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** A display entity; only its transformation is kept, the render settings do nothing. */
public class Display extends Entity {

    public enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /** Block and sky light, each 0..15. */
    public static final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels must be 0..15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }

    private volatile Transformation transformation = new Transformation(new Vector3f(),
            new AxisAngle4f(), new Vector3f(1.0f, 1.0f, 1.0f), new AxisAngle4f());

    public Display(World world, Location location) {
        super(world, location);
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setBrightness(Brightness brightness) {
        // Rendering only.
    }

    public void setBillboard(Billboard billboard) {
        // Rendering only.
    }

    public void setShadowRadius(float radius) {
        // Rendering only.
    }

    public void setShadowStrength(float strength) {
        // Rendering only.
    }
}
