/*
 * Exposes the flashlight permission name as a string constant.
 */
package se.dalnetro.mymmx.mobile.caag4;

public final class Manifest {
    public static final class permission {
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
