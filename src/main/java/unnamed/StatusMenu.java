/*
 * Offers four presence statuses and reconnects with the one the user picks. Each Command stores
 * its status id as its priority, so handle recovers the id with getPriority instead of keeping a
 * separate map. The label shown for each entry comes from PresenceStanza.presenceLabel for its
 * show string.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Status menu & handler
 */
public final class StatusMenu implements ResponseHandler {
    // Menu entries, the priority of each holds the status id
    private Vector statuses;

    /**
     * Initialize status menu
     */
    public StatusMenu(ListScreen parent, boolean touchScreen) {

        statuses = new Vector();
        addStatus(0, "online");
        addStatus(2, "away");
        addStatus(4, "dnd");
        addStatus(5, "unavailable");

        // Display menu
        if (touchScreen) {
            // On touch screens, the menu opens at the top, offset by the renderer's bar height;
            // elsewhere it opens at the bottom.
            int height = RendererFactory.getInstance().getBarHeight();
            parent.showMenu(statuses, 0, 4, height, this, 3, Graphics.TOP);
        } else {
            parent.showMenu(statuses, 0, -1, -1, this, 4, Graphics.BOTTOM);
        }
    }

    public final int handle(int action, Object eventData) {
        if (action == 3) {
            // e.g. picking the entry added with id 4 passes 4 to reconnectWithMode and logs
            // SUB_STATUS_SELECTED_4.
            int presence = ((Command) eventData).getPriority();
            MainController.getInstance().reconnectWithMode(presence, true);
            SessionLog.getInstance().report(4, ("SUB_STATUS_SELECTED_" + presence));
        }
        return 0;
    }


    private void addStatus(int id, String show) {
        statuses.addElement(new Command(PresenceStanza.presenceLabel(show), Command.SCREEN, id));
    }
}
