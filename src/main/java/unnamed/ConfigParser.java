/*
 * Pulls update settings out of an XML reply by acting as the tokenizer's message handler. parse
 * resets the map and state, runs HtmlTokenizer over the text, and then stores four text entries,
 * using "" or "0" when their element was absent. startElement records attributes of app and
 * ui_actions_log and picks which buffer receives later character data; endElement sets state back
 * to 0, so text outside tracked elements is dropped.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ConfigParser implements MessageHandler {
    private Hashtable values;
    /**
     * 0 ignores text; 1 collects the changelog, 2 the app element text (update_url), 3 the uuid, 4
     * the ui_actions_log switch.
     */
    private int state;
    private StringBuffer changelog;
    private StringBuffer updateUrl;
    private StringBuffer uuid;
    private StringBuffer uiActLogSwitch;

    public final Hashtable parse(String xml) {
        this.values = new Hashtable();
        this.state = 0;
        HtmlTokenizer tokenizer = new HtmlTokenizer(this, 8192);
        // Tokenizer exceptions are swallowed, so whatever was collected before the error is still
        // returned.
        try {
            tokenizer.parse(new StringCharReader(xml), false);
            tokenizer.finish();
        } catch (Exception e) {
        }
        // A reply without a changelog element yields "", and one without ui_actions_log yields "0"
        // for the switch.
        this.values.put("changelog", this.changelog == null ? "" : this.changelog.toString());
        this.values.put("update_url", this.updateUrl == null ? "" : this.updateUrl.toString());
        this.values.put("uuid", this.uuid == null ? "" : this.uuid.toString());
        this.values.put("ui_act_log_switch",
                this.uiActLogSwitch == null ? "0" : this.uiActLogSwitch.toString());
        return this.values;
    }

    @Override
    public final boolean startElement(String command, Vector attrs) {
        if (!command.equals("startup")) {
            if (command.equals("app")) {
                String curVer = HtmlTokenizer.findAttribute("cur_app_version", attrs);
                String minVer = HtmlTokenizer.findAttribute("min_app_version", attrs);
                this.values.put("cur_app_version", curVer);
                this.values.put("min_app_version", minVer);
                // Text inside the app element becomes update_url.
                this.state = 2;
                this.updateUrl = new StringBuffer();
            } else if (command.equals("changelog")) {
                this.state = 1;
                this.changelog = new StringBuffer();
            } else if (command.equals("uuid")) {
                this.state = 3;
                this.uuid = new StringBuffer();
            } else if (command.equals("ui_actions_log")) {
                this.state = 4;
                this.uiActLogSwitch = new StringBuffer();
                String events = HtmlTokenizer.findAttribute("events", attrs);
                this.values.put("ui_act_log_modes", events);
            }
        }
        return false;
    }

    @Override
    public final void endElement(String tag) {
        // Any closing tag, including one nested inside a tracked element, stops collection, so
        // text after a nested element is not captured.
        this.state = 0;
    }

    @Override
    public final void characters(String text) {
        switch (this.state) {
            case 1:
                if (this.changelog != null) {
                    this.changelog.append(text);
                }
                break;
            case 2:
                if (this.updateUrl != null) {
                    this.updateUrl.append(text);
                }
                break;
            case 3:
                if (this.uuid != null) {
                    this.uuid.append(text);
                }
                break;
            case 4:
                if (this.uiActLogSwitch != null) {
                    this.uiActLogSwitch.append(text);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binary content is ignored.
     */
    @Override
    public final void binaryData(byte[] data) {
    }
}
