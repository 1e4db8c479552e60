/*
 * Holds the app's C2D_MESSAGE permission name as one constant.
 */
package jp.zenvanex.omotenashi.unity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.taldevik.sevens.permission.C2D_MESSAGE";
    }
}
