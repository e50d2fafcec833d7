package unnamed;

/**
 * Text that goes before the build date on the about page.
 */
public final class BugReportHelper {
    /**
     * Ends in a space, so the date can be appended directly.
     */
    public static final String TAG = "Дата сборки: ";

    private BugReportHelper() {
    }
}
