/*
 * Shared parallel arrays holding 50 particle slots; slot i is in use while active[i] is true.
 */
package unnamed;

public final class ParticlePool {
    static long lastSpawnTime;

    static int spawnDelay;
    static int[] xPositions;
    static int[] yPositions;
    static int[] speeds;
    static int[] lifetimes;
    static boolean[] active;
}
