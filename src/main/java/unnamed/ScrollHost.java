/*
 * Runs one background thread that ticks every 400 ms under a shared lock to animate one
 * ListScreen. After a four-tick delay, selectedOffset climbs 7 px per tick to the target level,
 * holds, snaps back to 0, and then showStatus pulses for six ticks. While keepAlive is set, the
 * same tick also toggles ListScreen.sharedIndex between 1 and 0, and it repaints only on ticks
 * where something changed.
 */
package unnamed;

public final class ScrollHost extends Thread {
   private static final Object lock = new Object();
   private ListScreen target;
   private int targetLevel;
   private int pulseTicks;
   private int holdTicks;
   private int decayTicks;
   private int settleTicks;
   private static ScrollHost instance;

   private ScrollHost() {
      this.start();
   }

   /**
    * Platform 13 skips the animation and shows the status at once. Otherwise the thread is created
    * on first use; because this runs under the lock, the thread's first locked pass already sees
    * target set.
    */
   public static void animate(int level, ListScreen screen) {
      if (DeviceInfo.getPlatform() == 13) {
         screen.showStatus = true;
         screen.selectedOffset = 0;
      } else {
         synchronized(lock) {
            if (instance == null) {
               instance = new ScrollHost();
            }

            screen.selectedOffset = 0;
            instance.targetLevel = level;
            screen.showStatus = false;
            instance.pulseTicks = -1;
            instance.settleTicks = -1;
            instance.decayTicks = 4;
            instance.target = screen;
         }
      }
   }

   public final void run() {
      while(true) {
         try {
            sleep(400L);
         } catch (Exception e) {
         }

         boolean needsRepaint = false;
         synchronized(lock) {
            if (this.targetLevel >= 0) {
               if (this.decayTicks > 0) {
                  --this.decayTicks;
               }

               if (this.decayTicks == 0) {
                  // For example, target 20 is reached through 7, 14 and 21. At 21 a seven-tick
                  // hold starts, and decayTicks drops to -1 so stepping stops.
                  this.target.selectedOffset += 7;
                  if (this.target.selectedOffset >= this.targetLevel) {
                     this.settleTicks = 8;
                     --this.decayTicks;
                  }

                  needsRepaint = true;
               }
            }

            if (this.settleTicks > 0) {
               --this.settleTicks;
            }

            if (this.settleTicks == 0) {
               this.target.selectedOffset = 0;
               --this.settleTicks;
               this.targetLevel = -1;
               // The status shows once the offset is back, for six ticks.
               this.pulseTicks = 7;
               needsRepaint = true;
            }

            if (this.pulseTicks >= 0) {
               needsRepaint = true;
               --this.pulseTicks;
            }

            this.target.showStatus = this.pulseTicks < 7 && this.pulseTicks > 0;
            if (this.holdTicks >= 0) {
               --this.holdTicks;
            }

            if (ListScreen.keepAlive) {
               if (this.holdTicks <= 0) {
                  // holdTicks counts 2 then 1 before it is refilled, so sharedIndex alternates 1
                  // and 0 on each tick.
                  this.holdTicks = 2;
               }

               ListScreen.sharedIndex = this.holdTicks - 1;
               needsRepaint = true;
            } else {
               // -1 never equals 0, so flagged tabs stop blinking; one last repaint shows that.
               ListScreen.sharedIndex = -1;
               if (this.holdTicks >= 0) {
                  needsRepaint = true;
               }

               this.holdTicks = -1;
            }
         }

         if (needsRepaint) {
            ListScreen.refreshScreen();
         }
      }
   }
}
