package info.ellefen.logging;

/**
 * The shell environment of the processes Console starts (not android.os.Environment).
 */
public final class Environment {
    private Environment() { }

    /** The directories where Android keeps its shell tools and su. */
    static final String SYSTEM_PATH = "/system/bin:/system/xbin:/sbin:/vendor/bin";

    /** PATH given to Console's processes; null until init() runs, then they inherit the app's PATH. */
    static volatile String path = null;

    /** Sets the PATH of Console's processes: the app's own PATH followed by the system directories it lacks. */
    public static synchronized void init() {
        StringBuilder value = new StringBuilder();
        String inherited = System.getenv("PATH");
        if (inherited != null) {
            value.append(inherited);
        }
        // Colons on both ends make a directory match only as a whole entry. For example, ":/sbin:"
        // is not found in ":/system/sbin:".
        String current = ":" + value + ":";
        for (String dir : SYSTEM_PATH.split(":")) {
            if (!current.contains(":" + dir + ":")) {
                // Adds no leading colon when PATH is unset or empty. A null PATH gives
                // "/system/bin:/system/xbin:/sbin:/vendor/bin".
                if (value.length() > 0) {
                    value.append(':');
                }
                value.append(dir);
            }
        }
        // The volatile write makes the new value visible to threads that later start processes in
        // Console.
        path = value.toString();
    }
}
