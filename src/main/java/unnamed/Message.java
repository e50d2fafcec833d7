/*
 * Chat or status message holding its type, sender, subject and body. The body is capped in length
 * at construction, and the message is stamped with its creation time and a serial from a
 * process-wide counter. The time text is formatted on first use and cached. Colour and display
 * text depend on the type; type 2 counts as outgoing and is shown with its time in front.
 */
package unnamed;

public final class Message {
	public String text;
	public String sender;
	public String subject;
	public long timestamp;

	private String formattedTime;
	public int position = -1;
	/**
	 * Seeded from the low 23 bits of the clock, at most 8388607, so serials differ between runs.
	 */
	private static volatile int sequence = (int) (System.currentTimeMillis() & 0x7FFFFF);

	public int serial;
	public boolean hidden = false;

	public int type;
	public boolean marked;
	public boolean flagged;

	public Message(int messageType, String senderName, String title,
			String body) {
		type = messageType;
		sender = senderName;
		// A body longer than the cap (512 characters on low-memory devices, 4096 otherwise) is cut
		// and a note is appended; for example, 5000 characters keep the first 4096. If that fails,
		// a 256-character cut is tried, and after that the note alone.
		int maxLen = DeviceInfo.lowMemory ? 512 : 4096;
		if (body != null && body.length() > maxLen) {
			try {
				text = body.substring(0, maxLen)
						+ "\n*часть сообщения была обрезана*";
			} catch (Throwable e) {
				try {
					text = body.substring(0, 256)
							+ "\n*часть сообщения была обрезана*";
				} catch (Throwable e2) {
					text = "\n*часть сообщения была обрезана*";
				}
			}
		} else {
			text = body;
		}
		subject = title;
		timestamp = System.currentTimeMillis();

		// status messages start hidden
		if (messageType >= 10) {
			hidden = true;
		}

		// Each new message takes the next counter value, so the first serial is the seed plus one.
		serial = ++sequence;
	}

	public final String getFormattedTime() {
		if (formattedTime == null) {
			formattedTime = WapTextUtils.formatTime(timestamp);
		}
		return formattedTime;
	}

	public final int getColor() {
		// Types 4, 10 and 11 share the colour 0xB0, and any type not listed gets 0.
		switch (type) {
		case 11:
		case 4:
		case 10:
			return 0xB0;

		case 3:
			return 0x535353;
		case 12:
			return 0xA00000;

		case 2:
			return 0x006000;

		case 1:
			return 0xB00000;

		case 5:
			return 0xB00000;

		case 15:
			return 0x400040;
		default:
		}
		return 0;
	}

	public final String toString() {
		if (type == 2) {
			StringBuffer b = new StringBuffer();
			b.append("[").append(getFormattedTime()).append("] ");
			b.append(text);
			return b.toString();
		} else {
			return text;
		}
	}

	public final boolean isOutgoing() {
		if (type == 2) {
			return true;
		}
		return false;
	}

}
