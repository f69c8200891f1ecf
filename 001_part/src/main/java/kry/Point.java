package kry;

/**
 * A pair of screen coordinates, as the beam of AnimatedSprite builds its lines from.
 */
public final class Point {
    /**
     * Both fields are public and mutable; every holder of the same Point sees a change.
     */
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
