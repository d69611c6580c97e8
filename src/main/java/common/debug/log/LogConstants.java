/*
 * Holds one constant, a tag string for log output.
 */
package common.debug.log;

public class LogConstants {

    public static final String TAG = "Recovery_Log";
}
