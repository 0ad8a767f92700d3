package unnamed;

import java.util.Vector;

/**
 * The stars a hard landing throws during a combo. Table 74 gives, per player type, the
 * sideways spread in px, the lifetime in ticks and the most stars at once.
 */
public final class Particles {
    public static Vector particles;
    public static int spriteIndex;
    public static int spread;
    public static int lifetime;
    public static int maxCount;

    private Particles() {}

    public static final void spawnAt(int x, int y) {
        if (particles.size() < maxCount) {
            particles.addElement(new Particle(x + GameEngine.randomRange(-spread, spread + 1), y));
        }
    }

    /**
     * Ages each star through its sprite's frames, carries it with the board and drops it at the end
     * of its life.
     */
    public static final void update() {
        int frames = GameEngine.getItemFrames(spriteIndex);
        for (int index = particles.size() - 1; index >= 0; --index) {
            Particle particle = (Particle) particles.elementAt(index);
            ++particle.age;
            particle.y += GameBoard.currentSpeed;
            particle.frame = particle.age * frames / lifetime;
            if (particle.age >= lifetime) {
                particles.removeElementAt(index);
            }
        }
    }
}
