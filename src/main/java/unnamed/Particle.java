/*
 * Holds one star's position, sprite frame and age in ticks.
 */
package unnamed;

public final class Particle {
    public int x;
    public int y;
    public int frame;
    int age;

    Particle(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
