/*
 * Keeps the application Context in a process-wide instance and opens one private preferences file
 * per EID. init must run before open, or open finds no Context.
 */
package db;

import android.content.Context;

/** Opens the local profile records of each EID. */
public class DbProvider {
    private static final DbProvider INSTANCE = new DbProvider();

    private Context context;

    public static DbProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // The application Context is kept rather than the caller's, so an Activity passed in is
        // not held.
        this.context = context.getApplicationContext();
    }

    public synchronized ProfileDb open(String eid) {
        return new ProfileDb(context.getSharedPreferences("profiles_" + eid, Context.MODE_PRIVATE));
    }
}
