/*
 * On event 8, passes the stored compose screen, not the incoming data, to the target handler and
 * then deactivates that screen. Exceptions from each call are swallowed, so a failing target still
 * lets deactivation run.
 */
package unnamed;

public final class ActionForwarder implements ResponseHandler {
   private ResponseHandler target;
   private MailComposeScreen screen;

   public ActionForwarder(ResponseHandler target, MailComposeScreen screen) {
      this.target = target;
      this.screen = screen;
   }

   public final int handle(int event, Object data) {
      if (event == 8) {
         if (this.target != null) {
            try {
               this.target.handle(event, this.screen);
            } catch (Exception e) {
            }
         }

         if (this.screen != null) {
            try {
               this.screen.onDeactivate();
            } catch (Exception e) {
            }
         }
      }

      return 0;
   }
}
