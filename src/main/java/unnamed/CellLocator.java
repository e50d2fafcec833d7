/*
 * Finds the phone's current cell and turns it into map coordinates through a web lookup.
 * requestLocation stores a LocationCallback, clears earlier coordinates and posts the singleton to
 * CallbackQueue. accept reads the cell identifiers from system properties, sends them with the
 * app's uuid, parses the XML reply and reports through onSuccess or onError before dropping the
 * callback. The coordinates stay on the singleton for buildUrl.
 */
package unnamed;

public final class CellLocator implements ResultCallback {

    private String latitude;
    private String longitude;
    private LocationCallback callback;
    private static CellLocator instance;
    /**
     * Only detectCell writes it, and only to true, so once any detection succeeds it stays true.
     */
    private static boolean located;
    private HttpClient httpClient = new HttpClient();

    private CellLocator() {
    }

    public static synchronized CellLocator getInstance() {
        if (instance == null) {
            instance = new CellLocator();
        }
        return instance;
    }

    /**
     * Picks system property names by platform code. Each vendor block catches its own failures, so
     * a missing property or bad hex value leaves that block's later fields null instead of
     * aborting. An incomplete result is then overwritten from the lower-case generic properties,
     * and null is returned if those are incomplete too.
     */
    private static CellInfo detectCell() {
        try {
            CellInfo info = new CellInfo();
            switch (DeviceInfo.getPlatform()) {
                case 1:
                    try {
                        info.mcc = System.getProperty("MCC");
                        info.lac = System.getProperty("LAC");
                        info.mnc = System.getProperty("MNC");
                        // The property holds hex and is rewritten in decimal: "1A2B" becomes
                        // "6699".
                        info.cellId = Integer.toString(
                                Integer.parseInt(System.getProperty("CellID"), 16));
                    } catch (Exception ex) {
                    }
                    break;
                case 2:
                case 11:
                    try {
                        info.mcc = System.getProperty("com.sonyericsson.net.cmcc");
                        // LAC is converted before MNC and cell ID are read, so a bad LAC leaves
                        // both of those null.
                        info.lac = Integer.toString(
                                Integer.parseInt(System.getProperty("com.sonyericsson.net.lac"), 16));
                        info.mnc = System.getProperty("com.sonyericsson.net.cmnc");
                        info.cellId = Integer.toString(
                                Integer.parseInt(System.getProperty("com.sonyericsson.net.cellid"), 16));
                    } catch (Exception ex) {
                    }
                    break;
                case 3:
                case 12:
                    try {
                        String imsi = System.getProperty("IMSI");
                        // The first three IMSI digits are taken as MCC and the next two as MNC,
                        // three in North America (MCC 3xx).
                        info.mcc = imsi.substring(0, 3);
                        info.lac = System.getProperty("LocAreaCode");
                        // IMSI "310260..." gives MCC "310" and MNC "260"; "25001..." gives "250"
                        // and "01". A null IMSI throws at the first substring and leaves every
                        // field null.
                        info.mnc = imsi.substring(3, imsi.charAt(0) == '3' ? 6 : 5);
                        // This cell ID is kept as read, without hex conversion.
                        info.cellId = System.getProperty("phone.cid");
                        if (info.cellId == null) {
                            info.cellId = System.getProperty("CellID");
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 7:
                    try {
                        info.mcc = System.getProperty("com.lge.net.cmcc");
                        info.lac = Integer.toString(
                                Integer.parseInt(System.getProperty("com.lge.net.lac"), 16));
                        info.mnc = System.getProperty("com.lge.net.cmnc");
                        info.cellId = Integer.toString(
                                Integer.parseInt(System.getProperty("com.lge.net.cellid"), 16));
                    } catch (Exception ex) {
                    }
                    break;
            }
            if (!info.isComplete()) {
                info.mcc = System.getProperty("mcc");
                info.mnc = System.getProperty("mnc");
                info.cellId = System.getProperty("cellid");
                info.lac = System.getProperty("lac");
            }
            if (!info.isComplete()) {
                return null;
            }
            located = true;
            return info;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A new request replaces any pending callback, and clearing the coordinates makes buildUrl
     * return null until a lookup succeeds.
     */
    public final void requestLocation(LocationCallback cb) {
        SessionLog.getInstance().report(8, "MAP_REQUEST");
        this.callback = cb;
        this.latitude = null;
        this.longitude = null;
        CallbackQueue.getInstance().post(instance, null);
    }

    /**
     * A missing cell, an exception from fetch or parse, or an empty coordinate all end in
     * notifyFailure.
     */
    public final void accept(Object param) {
        CellInfo cell = detectCell();
        if (cell != null) {
            try {
                StringBuffer buf = new StringBuffer("http://mobile.maps.yandex.net/cellid_location/?");
                buf.append("cellid=");
                buf.append(cell.cellId);
                buf.append("&operatorid=");
                buf.append(cell.mnc);
                buf.append("&countrycode=");
                buf.append(cell.mcc);
                buf.append("&lac=");
                buf.append(cell.lac);
                buf.append("&uuid=");
                buf.append(AppSettings.getInstance().uuid);
                byte[] data = this.httpClient.fetch(buf.toString());
                String response = new String(data);
                String[] result = new CoordinateParser().parse(response);
                // The parser returns empty strings for missing attributes, so these are never null
                // and the length check decides success.
                this.latitude = result[0].trim();
                this.longitude = result[1].trim();
                if (this.latitude.length() > 0 && this.longitude.length() > 0) {
                    if (this.callback != null) {
                        this.callback.onSuccess();
                        // Cleared after use so a later accept without a new request notifies no
                        // one.
                        this.callback = null;
                    }
                    return;
                }
                this.notifyFailure();
                return;
            } catch (Exception ex) {
            }
        }
        this.notifyFailure();
    }

    private void notifyFailure() {
        this.latitude = null;
        this.longitude = null;
        if (this.callback != null) {
            this.callback.onError();
            this.callback = null;
        }
    }

    /**
     * Runs a detection only to update the flag; the CellInfo result is discarded.
     */
    public static boolean isLocated() {
        detectCell();
        return located;
    }

    /**
     * Returns null unless the last lookup succeeded; the description is URL-encoded from its bytes
     * in the platform default charset.
     */
    public final String buildUrl(String desc) {
        String encoded = new String(WapTextUtils.urlEncodeBytes(desc.getBytes()));
        String result = null;
        if (this.latitude != null && this.longitude != null) {
            StringBuffer buf = new StringBuffer("http://mobile.maps.yandex.net/ylocation/?");
            buf.append("lat=").append(this.latitude);
            buf.append("&lon=").append(this.longitude);
            buf.append("&desc=").append(encoded);
            result = buf.toString();
        }
        return result;
    }
}
