/*
 * Pulls latitude and longitude attributes out of an XML reply by driving HtmlTokenizer with itself
 * as handler. startElement and endElement track whether parsing is inside a location element, and
 * only a coordinates element found there sets the two values, a later one overriding an earlier
 * one. parse resets this state on each call, swallows any parse error, and returns a two-element
 * array with empty strings for values not found.
 */
package unnamed;

import java.util.Vector;

public final class CoordinateParser implements MessageHandler {

    private int depth;
    private String latitude;
    private String longitude;

    public final String[] parse(String xml) {
        this.depth = 0;
        this.latitude = null;
        this.longitude = null;
        try {
            HtmlTokenizer parser = new HtmlTokenizer(this, xml.length());
            parser.parse(new StringCharReader(xml), false);
            parser.finish();
        } catch (Throwable e) {

        }
        String[] result = new String[2];
        result[0] = this.latitude == null ? "" : this.latitude;
        result[1] = this.longitude == null ? "" : this.longitude;
        return result;
    }

    public final boolean startElement(String tag, Vector attrs) {
        if (tag.equals("location")) {
            this.depth = 1;
        } else if (tag.equals("coordinates") && this.depth == 1) {
            this.latitude = HtmlTokenizer.findAttribute("latitude", attrs);
            this.longitude = HtmlTokenizer.findAttribute("longitude", attrs);
        }
        return false;
    }

    public final void endElement(String tag) {
        if (tag.equals("location")) {
            this.depth = 0;
        } else if (tag.equals("coordinates")) {
        }
    }

    public final void characters(String text) {
    }

    public final void binaryData(byte[] data) {
    }
}
