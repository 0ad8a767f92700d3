package unnamed;

public final class Rng {
    static int multiplier;

    static int seed;

    public static int next() {
        // Multiply the seed in 16-bit halves and fold the high part back in
        int current = seed;
        // The seed's magnitude is split into 16-bit halves, and each half is multiplied
        // separately.
        int low = multiplier * (Math.abs(current) & 65535);
        int high = multiplier * (Math.abs(current) >> 16);
        int next = low + ((high & 32767) << 16) + (high >> 15);
        if (next < 0) {
            next -= Integer.MAX_VALUE;
        }
        seed = next;
        return Math.abs(next);
    }
}
