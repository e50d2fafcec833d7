/*
 * Lists links in a titled form. Each link with the fixed maps prefix becomes a rich-text row
 * holding its decoded desc parameter, plus map icon code 31 unless memory is low; other links
 * become plain labels. Choosing a row opens its URL and notifies the listener.
 */
package unnamed;

import java.util.Vector;

public final class LinksScreen extends CommandForm {

    private Vector links;

    public LinksScreen(Vector links) {

        super("Ссылки");

        this.links = links;

        for (int i = 0; i < links.size(); ++i) {
            String link = (String) links.elementAt(i);

            if (link.indexOf("http://mobile.maps.yandex.net") != -1) {

                RichText item = new RichText(
                        SpriteSheet.getRibbonIcons());
                if (!DeviceInfo.lowMemory) {
                    item.addCode(31);
                }
                item.addItem(SmileParser.extractDesc(link));
                this.addItem(item);

            } else {
                this.addLabel((String) links.elementAt(i), i);
            }
        }

        showThis();
    }

    public final void activateSelected() {
        // selected indexes links directly, which works because the constructor adds exactly one
        // item per link, in order.
        DeviceInfo.openUrl((String) links.elementAt(selected));
        fireListener();
    }

}
