package chat.tele.android;

/**
 * Wrapper class for the app's custom permissions.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "chat.tele.android.permission.C2D_MESSAGE";
    }
}
