package net.garvoto.tagus.util;

public class Const {
    /**
     * Base address of the tagUs server, e.g. "http://localhost". Empty until the settings dialog
     * stores one, so that the first login opens that dialog.
     */
    public static String SERVER = "";

    /** What MainActivity registers for push (PushManager.registerPush). */
    public static final String PUSH_APPLICATION_ID = "net.garvoto.android.tagus";
    public static final String PUSH_PROJECT_NUMBER = "573829104612";
}
