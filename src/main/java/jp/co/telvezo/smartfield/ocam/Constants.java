package jp.co.telvezo.smartfield.ocam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A constant class.
 *
 */
public class Constants {

    // private Constructor
    private Constants(){}

    /**
     * Extension key. The map key is the package name plus ".key", e.g.
     * "jp.co.telvezo.smartfield.ocam.key".
     */
    public static final String EXTENSION_KEY = Constants.class.getPackage().getName() + ".key";

    /** Device name. */
    public static final String DEVICE_NAME = "SmartEyeglass";

    /** No Camera. */
    public static final int NO_CAMERA = -1;

    /** Get from grasses side. */
    public static final int OUT_CAMERA = 0;

    /** Get from glass side. */
    public static final int IN_CAMERA = 1;

    /** Get from smart eyeglass. */
    public static final int SMART_EYEGLASS = 2;

    /** Get from external camera. */
    public static final int EXTERNAL_CAMERA = 3;

    /** Camera List. */
    public static final List<Integer> CAMERAS = new ArrayList<>(Arrays.asList(OUT_CAMERA, IN_CAMERA, EXTERNAL_CAMERA));

    /** Intent extra: true when the login screen is opened after a logout. */
    public static final String RETURN_LOGOUT = "ReturnLogout";

}
