package marc.spacegalaxywallpaper;

/**
 * Compile-time configuration constants.
 *
 * <p>{@link #DEBUG} is false for the release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "marc.spacegalaxywallpaper";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2.1";
}
