/*
 * Builds an update-check URL once in the constructor and, on each accept call, fetches it, parses
 * the reply with ConfigParser and acts on it. The reply turns the session log on or off and
 * selects its events, stores a new uuid in AppSettings and LoginStats, and compares the normalized
 * build version with the minimum and current versions to show a mandatory or optional UpdateAlert.
 * accept ignores its argument and swallows any Exception, so a failed fetch or malformed reply
 * ends processing where it occurs.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Checks for application updates and manages the UI activity log.
 * Implements ResultCallback to process update check responses.
 */
public final class UpdateChecker implements ResultCallback {
    private String queryString;
    private HttpClient httpClient;

    /**
     * Builds the update-check query once, with the stored uuid and clid.
     */
    public UpdateChecker() {
        AppSettings settings = AppSettings.getInstance();
        String uuid = settings.uuid;
        settings = AppSettings.getInstance();
        String clid;
        String clidStored = settings.clid;
        // When no clid is stored, it comes from the /clid resource, "" if that is missing; it is
        // saved only when it differs, so an empty resource causes no save and is read again next
        // time.
        if (clidStored.equals("")) {
            clid = ResourceReader.readResourceText("/clid");
            if (clid == null) {
                clid = "";
            }
            if (!clid.equals(settings.clid)) {
                settings.clid = clid;
                settings.saveSettings();
            }
        } else {
            clid = settings.clid;
        }
        String clidStr = clid;
        StringBuffer sb;
        (sb = new StringBuffer(XmppAccount.getStartupUrl())).append("app_version=");
        sb.append(normalizeVersion(BuildInfo.getVersionCode()));
        sb.append("&");
        sb.append("app_platform=");
        sb.append(BuildInfo.getPlatformTag());
        if (uuid != null && uuid.length() != 0) {
            sb.append("&");
            sb.append("uuid=");
            sb.append(uuid);
        }
        if (clidStr != null && clidStr.length() > 0) {
            sb.append("&");
            sb.append("clid=");
            sb.append(clidStr);
        }
        String model = null;
        try {
            model = System.getProperty("microedition.platform");
        } catch (Exception e) {
        }
        // A missing platform property is sent as the literal unknown; a present one is URL-encoded
        // first.
        if (model == null) {
            model = "unknown";
        } else {
            model = WapTextUtils.urlEncode(model);
        }
        sb.append("&model=");
        sb.append(model);
        this.queryString = sb.toString();
        this.httpClient = new HttpClient();
    }

    @Override
    public final void accept(Object result) {
        try {
            byte[] data;
            // A null fetch result skips all processing.
            if ((data = this.httpClient.fetch(this.queryString)) != null) {
                String xml = new String(data);
                ConfigParser parser = new ConfigParser();
                Hashtable config = parser.parse(xml);
                String minVer = (String) config.get("min_app_version");
                String curVer = (String) config.get("cur_app_version");
                String uuid = (String) config.get("uuid");
                config.get("update_url");
                String changelog = (String) config.get("changelog");
                // ConfigParser always stores this key, defaulting to "0", so trim gets a value
                // whenever parse ran.
                String logSwitch = ((String) config.get("ui_act_log_switch")).trim();
                String logModes = (String) config.get("ui_act_log_modes");
                // Only exactly "1" enables logging; anything else, including the default "0",
                // disables it.
                if (logSwitch.length() == 1 && logSwitch.equals("1")) {
                    SessionLog.getInstance().setEnabled(true);
                    applyLogModes(logModes);
                } else {
                    SessionLog.getInstance().setEnabled(false);
                }
                // ConfigParser always stores uuid, with "" as default, so an empty reply value
                // replaces a stored uuid when they differ.
                if (uuid != null) {
                    String uuidVal = uuid;
                    AppSettings prefs = AppSettings.getInstance();
                    if (!prefs.uuid.equals(uuidVal)) {
                        prefs.uuid = uuidVal;
                        AppSettings.getInstance().saveSettings();
                    }
                    LoginStats.setUuid(uuid);
                }
                String downloadUrl = new StringBuffer()
                        .append("http://md.ya.ru/ymail/?ver=")
                        .append(BuildInfo.getVersionCode()).append("&dl=1")
                        .toString();
                String currentVer = normalizeVersion(BuildInfo.getVersionCode());
                // Versions are compared as numbers after normalizing, so "99" < "110".
                if (Integer.parseInt(currentVer) < Integer.parseInt(minVer)) {
                    String curDisplay = formatVersion(BuildInfo.getVersionCode());
                    // The latest version is formatted as received, without normalizing.
                    String newDisplay = formatVersion(curVer);
                    new UpdateAlert(curDisplay, newDisplay, changelog, downloadUrl, true);
                } else if (Integer.parseInt(currentVer) < Integer.parseInt(curVer)) {
                    String curDisplay = formatVersion(BuildInfo.getVersionCode());
                    String newDisplay = formatVersion(curVer);
                    new UpdateAlert(curDisplay, newDisplay, changelog, downloadUrl, false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parse comma-separated event IDs from logModes and enable them in SessionLog.
     */
    private static void applyLogModes(String logModes) {
        // The appended comma terminates the last ID too: "3,7" becomes "3,7," and enables 3 then
        // 7. The first non-numeric entry stops parsing and keeps earlier IDs enabled; a null
        // argument becomes "null," and enables nothing.
        for (String remaining = new StringBuffer().append(logModes).append(",").toString(); remaining
                .length() > 0;) {
            int commaPos = remaining.indexOf(",");
            if (commaPos == -1)
                break;
            String eventIdStr = remaining.substring(0, commaPos);
            try {
                int eventId = Integer.parseInt(eventIdStr);
                SessionLog.getInstance().enableEvent(eventId);
            } catch (Exception e) {
                return;
            }
            remaining = remaining.substring(commaPos + 1);
        }
    }

    /**
     * Strip dots from a version string and remove leading zeros.
     */
    private static String normalizeVersion(String version) {
        int dotPos;
        StringBuffer sb;
        // Removes every dot, one per pass: "1.0.5" becomes "105" and "0.9.1" becomes "091".
        while ((dotPos = version.indexOf('.')) != -1) {
            sb = new StringBuffer(version);
            sb.deleteCharAt(dotPos);
            version = sb.toString();
        }
        // "091" becomes "91", so the result parses as a plain integer.
        while (version.charAt(0) == '0') {
            version = version.substring(1);
        }
        return version;
    }

    /**
     * Format a two or three-digit version string with dots for display.
     */
    private static String formatVersion(String version) {
        String result = version;
        // "91" becomes "0.91" and "105" becomes "1.05"; strings of any other length are returned
        // unchanged.
        if (version.length() == 2) {
            StringBuffer sb = new StringBuffer().append("0.");
            sb.append(version);
            result = sb.toString();
        } else if (version.length() == 3) {
            StringBuffer sb = new StringBuffer(version);
            sb.insert(1, '.');
            result = sb.toString();
        }
        return result;
    }
}
