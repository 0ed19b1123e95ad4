// Part of the stand-in for the Paper server API: an axis-aligned box whose minimum corner is
// inside it and whose maximum corner is not.
package org.bukkit.util;

public class BoundingBox {
    /**
     * The fields are final, so this box cannot change, unlike Bukkit's, which resize, expand and
     * shift alter in place.
     */
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getCenterX() {
        return minX + (maxX - minX) / 2;
    }

    public double getCenterY() {
        return minY + (maxY - minY) / 2;
    }

    public double getCenterZ() {
        return minZ + (maxZ - minZ) / 2;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector position) {
        return contains(position.getX(), position.getY(), position.getZ());
    }

    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
            && minZ < other.maxZ && maxZ > other.minZ;
    }

    @Override
    public boolean equals(Object other) {
        // Doubles are compared with == here, while Bukkit compares each double's bits, so 0.0 and
        // -0.0 differ there.
        return other instanceof BoundingBox box && minX == box.minX && minY == box.minY && minZ == box.minZ
            && maxX == box.maxX && maxY == box.maxY && maxZ == box.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
