package bg.dtp.ott;

public final class BuildConfig {
    public static final String APPLICATION_ID = "bg.dtp.ott";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10016;
    public static final String VERSION_NAME = "1.1.5";
}
