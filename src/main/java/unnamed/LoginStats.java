/*
 * Keeps one login-progress record in record store "logprc" slot 0. The record holds a reported
 * flag, an error code, a stage, elapsed ms, a data string, a fastid and a uuid. It rebuilds that
 * record and sends it as a query-string report through CallbackQueue. restore must run first. If a
 * record exists, its values are loaded and the restored flag freezes setErrorStage, setErrorData
 * and updateIfCode; a later setUuid then sends the final report. Without a record, a background
 * thread rewrites the elapsed time every 2.5 s until the error code becomes 0. All mutators
 * synchronize on the class monitor, and run locks the same monitor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public final class LoginStats implements Runnable {
  private static boolean reported = false;
  private static int errorCode = 11;
  private static int stage = 0;
  private static long elapsedMs = 0L;
  private static String data = "";
  private static String fastId = "0";
  private static String uuid = "";
  private static int lastErrorCode = -1;
  private static long lastTick = System.currentTimeMillis();
  private static boolean restored = false;
  private static Class selfClass;

  private LoginStats() {
  }

  public static synchronized void restore() {
    Random rand = new Random();
    // Each launch gets a random fastId, which is replaced by the saved one when a record is
    // restored.
    fastId = "" + Math.abs(rand.nextLong());
    final byte[] record = RecordStoreHelper.readRecord("logprc", 0);
    if (record == null) {
      new Thread(new LoginStats()).start();
      return;
    }
    // The flag is set before parsing, so even a record that fails to parse freezes further stage
    // updates and keeps whatever fields were read.
    restored = true;
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bis);
      reported = dis.readBoolean();
      errorCode = dis.readInt();
      stage = dis.readInt();
      elapsedMs = dis.readLong();
      data = dis.readUTF();
      fastId = dis.readUTF();
      uuid = dis.readUTF();
      dis.close();
    } catch (Throwable ignored) {
    }
  }

  public static synchronized void setErrorStage(int code, int newStage) {
    if (restored)
      return;
    errorCode = code;
    stage = newStage;
    // Elapsed time runs from the previous setErrorStage, or from class load. For example, calls at
    // 1000 ms and 4500 ms store 3500.
    elapsedMs = System.currentTimeMillis() - lastTick;
    lastTick = System.currentTimeMillis();
    // The data string survives only while the code matches the one last passed to setErrorData.
    if (code != lastErrorCode) {
      data = "";
    }
    // These codes send a live report. Live reports never set reported, so each such call can send
    // again.
    if (code == 0 || code == 10 || code == 1 || code == 2 || code
        == 4 || code == 8) {
      report(true);
    }
    save();
  }

  public static synchronized void updateIfCode(int code, int newCode) {
    if (!restored && errorCode == code) {
      setErrorStage(newCode, 0);
    }
  }

  public static synchronized void setErrorData(int code, String msg) {
    if (restored)
      return;
    lastErrorCode = code;
    data = msg == null ? "" : msg;
    save();
  }

  public final void run() {
    // The loop ends only when errorCode is 0, so with a non-zero code the thread keeps saving.
    while (true) {
      if (errorCode == 0)
        break;
      try {
        Thread.sleep(2500L);
      } catch (Throwable ignored) {
      }
      Class clz;
      // The Class object is looked up once and cached. Its monitor is the one static synchronized
      // methods use, so this write does not interleave with them.
      if (selfClass == null) {
        clz = classForName("unnamed.LoginStats");
        selfClass = clz;
      } else {
        clz = selfClass;
      }
      synchronized (clz) {
        elapsedMs = System.currentTimeMillis() - lastTick;
      }
      save();
    }
  }

  private static synchronized void save() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      // The write order must match the read order in restore, or restored fields shift.
      dos.writeBoolean(reported);
      dos.writeInt(errorCode);
      dos.writeInt(stage);
      dos.writeLong(elapsedMs);
      dos.writeUTF(data);
      dos.writeUTF(fastId);
      dos.writeUTF(uuid);
      RecordStoreHelper.writeRecord(bos.toByteArray(), "logprc", 0,
                             true);
      dos.close();
    } catch (Throwable ignored) {
    }
  }

  private static synchronized void report(boolean live) {
    // Once a non-live report has run, the reported flag persists and no further reports go out.
    if (!reported) {
      StringBuffer sb = new StringBuffer();
      // The live flag picks between two endpoints; the fields appended are the same.
      sb.append(live ? "http://stats.mailapp.example/online/loginstatevent?" : "http://stats.mailapp.example/online/loginstat?");

      sb.append("err=").append(errorCode).append("&");
      sb.append("stage=").append(stage).append("&");
      sb.append("fastid=").append(fastId).append("&");

      if (uuid.length() > 0) {
        sb.append("UUID=").append(uuid).append("&");
      }
      if (data.length() > 0) {
        sb.append("data=").append(WapTextUtils.urlEncode(data)).append("&");
      }
      sb.append("platf=").append(WapTextUtils.urlEncode(DeviceInfo.getPlatformName())).
          append("&");
      // Heap is sent in KiB, so a memoryTotal of 2097152 becomes 2048.
      sb.append("heap=").append(DeviceInfo.memoryTotal / 1024).append("&");
      sb.append("build=").append(BuildInfo.getPlatformTag()).append("&");
      sb.append("touch=").append(DeviceInfo.touchScreen ? 1 : 0);

      final String msg = sb.toString();
      // When the queue delivers it, StyleParser.accept fetches the message string through
      // HttpClient.
      final StyleParser task = new StyleParser(msg);
      CallbackQueue.getInstance().post(task, null);
      // Only the non-live report marks the record as reported and saves it.
      if (!live) {
        reported = true;
        save();
      }
    }
  }

  public static synchronized void setUuid(String uuid) {
    LoginStats.uuid = uuid;
    save();
    // The final report fires only for a session whose record was restored at start-up.
    if (restored) {
      report(false);
    }
  }

  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A failed lookup becomes an Error, which the watcher loop does not catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
