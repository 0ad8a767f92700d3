package unnamed;

import java.util.Vector;

/**
 * The stars a hard landing throws during a combo. From table 74: firstSetting is the sideways
 * spread in px, secondSetting the lifetime in ticks, fourthSetting the most stars at once.
 */
public final class Particles {
    public static Vector particles;
    public static int spriteIndex;
    public static int firstSetting;
    public static int secondSetting;
    public static int fourthSetting;

    private Particles() {}

    public static final void spawnAt(int x, int y) {
        if (particles.size() < fourthSetting) {
            particles.addElement(new Particle(x + GameEngine.randomRange(-firstSetting, firstSetting + 1), y));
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
            particle.frame = particle.age * frames / secondSetting;
            if (particle.age >= secondSetting) {
                particles.removeElementAt(index);
            }
        }
    }
}
