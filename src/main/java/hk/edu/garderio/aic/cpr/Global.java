/*
 * Holds app-wide string constants and settable statics; NOT_NUMBER is the text the depth and
 * frequency results show when no average exists.
 */
package hk.edu.garderio.aic.cpr;

public class Global{
    public static String NOT_NUMBER = "-----";
    public static String USERINFO_DATABASE_LOCATION;
    public final static String SYSTEM_RECORD_DB = "local_record.db";
    public static String SYSTEM_SERVER_INFO = "YOUR_USER:YOUR_PASSWORD";
    public final static String SYSTEM_SERVER_LINK = "http://203.0.113.10/~appuser/cpr_app/";
    public final static String REMOTE_CSV_SAVE_SUCCESS = "INSERT_SUCCESS";
}
