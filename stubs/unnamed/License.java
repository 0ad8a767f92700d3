/*
 * Stand-in for the licence SDK, which can't be had here. It always refuses: nothing is valid,
 * unlocked or a feature, there is no URL or name, and no key is made or accepted.
 */
package unnamed;

public final class License {
    public static String key;

    private License() {}

    public static void validate(String appId) {
    }

    public static void load() {
    }

    public static boolean isValid() {
        return false;
    }

    public static boolean isUnlocked() {
        return false;
    }

    public static boolean hasFeature(int feature) {
        return false;
    }

    public static String getUrl() {
        return null;
    }

    public static String getName() {
        return null;
    }
}
