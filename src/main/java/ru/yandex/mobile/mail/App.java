/*
 * Drives the MIDlet lifecycle. The first startApp restores login stats, loads skins and makes the
 * shared GameCanvas full screen and current. It then shows a SplashScreen and starts a thread that
 * builds the screen stack and picks the splash's next screen. Later startApp calls only reattach
 * the canvas's current screen. shutdown hands exit work to an ExitTask thread. destroyApp and
 * shutdown share the static destroyed flag, so whichever runs first blocks repeat shutdowns
 * through destroyApp.
 */
package ru.yandex.mobile.mail;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.XmppAccount;
import unnamed.ActionDispatcher;
import unnamed.CallbackQueue;
import unnamed.SkinLoader;
import unnamed.GameCanvas;
import unnamed.DeviceInfo;
import unnamed.ExitTask;
import unnamed.LoginForm;
import unnamed.LoginStats;
import unnamed.MailListScreen;
import unnamed.MainController;
import unnamed.MainScreen;
import unnamed.AppSettings;
import unnamed.ScreenStack;
import unnamed.SessionLog;
import unnamed.SplashScreen;
import unnamed.UpdateChecker;

/**
 * The framework's {@link MIDlet} implementation
 * 
 */
public final class App extends MIDlet implements Runnable {

  public static volatile boolean exiting = false;
  private static volatile boolean destroyed = false;
  public static App instance;
  private boolean started = false;
  public SplashScreen screen;
  public boolean paused = true;

  public static XmppAccount settings;

  public App() {
    // The flags are static, so each new instance clears them before any lifecycle call.
    exiting = false;
    destroyed = false;
  }

  public final void startApp() {
    instance = this;
    // A resume after pauseApp takes this branch and skips every load step below.
    if (started) {
      GameCanvas display = GameCanvas.getInstance();
      display.setScreen(GameCanvas.getScreen());
      paused = false;
      return;
    }
    LoginStats.restore();
    // When restore found a saved record, this call is ignored, because setErrorStage returns early
    // once a record is restored.
    LoginStats.setErrorStage(7, 0);
    paused = false;
    started = true;
    SkinLoader.loadSkin(0);
    // Skin 0 always loads first, then the skin chosen by the settings' sessionId.
    SkinLoader.loadSkin(AppSettings.getInstance().sessionId);
    AppSettings.getInstance().lastUpdate++;

    Display display = Display.getDisplay(this);
    GameCanvas canvas = GameCanvas.getInstance();
    canvas.setFullScreenMode(true);
    GameCanvas.setDisplay(display);
    display.setCurrent(canvas);
    // The screen size is read only after the canvas is full screen and current, and it is reported
    // with the width and height joined by ';'.
    DeviceInfo.updateScreenSize(canvas);
    SessionLog.getInstance().report(9,
        "SCR_W=" + DeviceInfo.getScreenWidth() + ";" +
        "SCR_H=" + DeviceInfo.getScreenHeight());
    exiting = false;

    // title screen
    screen = new SplashScreen();
    canvas.setScreen(screen);

    // load data
    new Thread(this).start();
  }

  public final void pauseApp() {}

  /**
   * Loads the start-up data and schedules leaving the splash screen.
   */
  public final void run() {
    try {
      DeviceInfo.initMemoryLimits();
      initServices();
      // A true syncCurrent leads to the main screen; false or any throwable leads to the login
      // form.
      if (XmppAccount.syncCurrent()) {
        MainScreen mainScr = MainScreen.getInstance();
        screen.nextScreen = mainScr;
      } else {
        screen.nextScreen = LoginForm.getInstance();
      }
    } catch (Throwable ex) {
      // A failed load falls back to the login form, so the splash screen still has a next screen.
      screen.nextScreen = LoginForm.getInstance();
    }
    try {
      SplashScreen splash = screen;
      // The delay tops up the splash to 2500 ms in total. For example, a 900 ms load gives a 1600
      // ms delay, and a 3000 ms load clamps to 0.
      long loadTime = System.currentTimeMillis() - splash.startTime;
      ActionDispatcher.enqueueAfter(1, splash,
          (int) Math.min(2500L, Math.max(0L, 2500L
              - loadTime)));
      UpdateChecker pollInfo = new UpdateChecker();
      CallbackQueue.getInstance().post(pollInfo, null);
    } catch (Throwable ex) {
      // ignore
    }
  }

  /**
   * Every throwable is swallowed, so a failure leaves the stack partly built and run still goes on
   * to syncCurrent.
   */
  public static void initServices() {
    try {
      ScreenStack.initScreens();
      MainScreen.getInstance();

      ScreenStack.pushScreen(MailListScreen.getInstance(), false);
      ScreenStack.pushScreen(MainController.getInstance(), false);
    } catch (Throwable ignored) {
    }
  }

  public final void destroyApp(boolean unconditional) {
    // A second destroyApp, or one after shutdown, returns at once without notifying again.
    if (destroyed)
      return;
    destroyed = true;
    shutdown();
    notifyDestroyed();
  }

  /**
   * Exits the application.
   */
  public final void shutdown() {
    try {
      destroyed = true;
      paused = true;
      MainController mainController = MainController.getInstance();
      ExitTask exitTask = new ExitTask(mainController, this);
      Thread exitThread = new Thread(exitTask);
      exitThread.start();
      // Action 14 on this MIDlet is queued 15000 ms later, whether or not the exit thread has
      // finished.
      ActionDispatcher.enqueueAfter(14, this, 15000);
    } catch (Throwable ex) {
      // If the exit thread or the timer cannot be set up, the MIDlet is destroyed at once.
      notifyDestroyed();
    }
  }

  public final void exit() {
    exiting = true;
    notifyDestroyed();
  }

}
