package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A mail thread record: the stored fields of a thread, its state flags
 * and the text lines laid out for painting it in a list.
 */
public final class MailThread extends LabeledItem {

	public final String id;
    public final String title;
    
    public final String sender;
	public long timestamp;
	public boolean unread;
	public boolean starred;
	public boolean archived;
	public boolean deleted;
	private boolean compact;
	public String note;
    public short limit;
    
	// reference to the source this thread belongs to
    public final MailSource parent;
    
    // text lines laid out by updateLayout
	private String firstLine;
	private String dateLabel;

	private String secondLine;
	private String senderLabel;
	private String snippet;
	private String lastLine;
    private int senderWidth;
	
    private static int maxRecords = 15;
    
    /**
     * @param item The thread object to encode
     * @return a length-prefixed byte array representing the thread object, or null on failure
     */
	private static byte[] encodeRecord(MailThread item) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			// record version 0
			dos.writeByte(0);
			
			// write the source name
			String feedName = (item.parent != null && item.parent.name != null ? item.parent.name : "");
			dos.writeUTF(feedName);
			
			// write the thread id
			dos.writeUTF(item.id == null ? "" : item.id);
			
			// write the thread subject
			dos.writeUTF(item.title == null ? "" : item.title);
			
			// write the sender
			dos.writeUTF(item.sender == null ? "" : item.sender);
			
			dos.writeLong(item.timestamp);
			// write the state flags ...
			byte bits = (byte)0;
			// Bit 1 unread, 2 starred, 4 deleted, 8 archived; decodeRecord tests the same bits,
			// so both must change together.
			bits |= (byte)(item.unread ? 1 : 0);
			bits |= (byte)(item.starred ? 2 : 0);
			bits |= (byte)(item.deleted ? 4 : 0);
			bits |= (byte)(item.archived ? 8 : 0);
			dos.writeByte(bits);
			
			if (item.note != null && item.note.length() > 0) {
				// A non-zero byte marks a note; the reader only tests it for non-zero.
				dos.writeByte(1);
				dos.writeShort(item.limit);
				dos.writeUTF(item.note);
			} else {
				dos.writeByte(0);
			}
			
			// The two-byte prefix holds the body length big-endian, so a body over 65535 bytes
			// wraps and readRecordLength then skips to the wrong offset.
			byte[] data = bos.toByteArray();
			byte[] result = new byte[data.length + 2];
			result[0] = (byte)(data.length >> 8);
			result[1] = (byte)data.length;
			System.arraycopy(data, 0, result, 2, data.length);
			
			return result;
		}catch(Throwable t){}
		
		return null;
	}
	
	/**
	 * @param data The data array representing the thread
	 * @param offset an offset into the array from where to start decoding
	 * @return The decoded thread or null if failed.
	 */
	private static MailThread decodeRecord(byte[] data, int offset){
		
		MailThread thread = null;
		if (data == null || data.length == 0)
			return thread;
		
		try {
			// The length prefix is skipped, not checked; the fields are read straight after it,
			// and reading past the array end ends up in the catch and returns null.
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, data.length - offset);
			DataInputStream dis = new DataInputStream(bis);
			dis.readShort(); // size
			
			int version = dis.readByte();
			// Any record version above 0 stops decoding here; because callers stop at the first
			// null, every record after it is ignored too.
			if (version > 0)
				return null;
			
			// read the source name and the thread fields
			String sourceName = dis.readUTF();
			String uid = dis.readUTF();
			String subject = dis.readUTF();
			String sender = dis.readUTF();
			long timestamp = dis.readLong();
			
			// read the flags ...
			byte b = dis.readByte();
			boolean unread = (b & 1) == 1;
			boolean starred = (b & 2) == 2;
			boolean deleted = (b & 4) == 4;
			boolean archived = (b & 8) == 8;
			b = dis.readByte();
			String note = null;
			short limit= 0;
			// The byte is signed here; records that stored the note length's low byte may hold a
			// negative value, which also marks a note.
			if (b != 0) {
				limit = dis.readShort();
				note = dis.readUTF();
			}
			thread = new MailThread(uid, subject, sender, FeedScreen.findLabel(sourceName), unread, starred, archived, timestamp);
			thread.deleted = deleted;
			thread.note = note;
			thread.limit = limit;
			
			return thread;
		}catch(EOFException e){}
		catch(Throwable t){}
		
		return thread;
	}
	
	/**
	 * Returns 0 when fewer than two bytes remain, so the caller's offset grows by only 2 and the
	 * next decode returns null, which ends the loop.
	 */
	private static int readRecordLength(byte[] data, int offset){
		
		if (data == null || data.length < (offset + 2)){
			return 0;
		}
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);

	}
	
	/*
	 * read the records from the specified data, starting around the
	 * record with the given id when one is given
	 */
	public static Vector loadRecords(byte[] data, String curId) {
		if (data == null || data.length == 0)
			return new Vector();

		int offset = 0;
		MailThread item = null;
		Vector items = new Vector();
		if (curId != null) {
			// we have an item we need to bring into view ...
			int i, pos = 0, len = maxRecords + 1;
			// create the ring buffer of the records read so far
			MailThread[] buffer = new MailThread[len];
			do {
				item = decodeRecord(data, offset);
				offset += (readRecordLength(data, offset) + 2);
				if (item != null) {
					buffer[pos++] = item;
					if (pos > maxRecords)
						pos = 0;
				}
			} while(item != null && !curId.equals(item.id));
			// an id that is not stored reads the records from the start
			if (item == null)
				offset = 0;
			// if we have the item ...
			if (item != null) {
				// On a ring that is not yet full the oldest slot is empty, so the loop walks
				// forward to the first filled slot, which is the first record in the data.
				MailThread before = buffer[pos];
				if (before == null) {
					for (i = 0; i < maxRecords; i++) {
						pos++;
						if (pos > maxRecords)
							pos = 0;
						before = buffer[pos];
						if (before != null)
							break;
					}
				}
				// When curId is the very first record there is nothing before it, and no marker is
				// added.
				if (before != null && before.id.equals(item.id)) {
					before = null;
				}
				// add a marker for the records before the item
				if (before != null) {
					items.addElement(FeedScreen.prepareTitle(before.id));
				}
			}
		}
		if (item != null) {
			items.addElement(item);
		}
		
		int offs = (item == null ? 0 : 1); 

		for (int i = offs; i < maxRecords; i++) {
			item = decodeRecord(data, offset);
			// the first record read here may carry the page size
			if (item != null && i == offs && item.limit > 0) {
				// A positive limit on the first record of the page becomes the page size for this
				// and every later call, because maxRecords is static.
				maxRecords = (int)item.limit;
			}
			if (item == null)
				break;
			items.addElement(item);
			offset += (readRecordLength(data, offset) + 2);
		}

		// One more record after the page only adds a marker for the next page; it is not added to
		// the list itself.
		if ((item = decodeRecord(data, offset)) != null) {
			items.addElement(FeedScreen.prepareTitle(item.id));
		}

		return items;
	}
	
	/**
	 * Adds or replaces thread records in the record store.
	 * @param id The name of the store to modify
	 * @param list The list of MailThread objects to save to the record store
	 * @param currentId the ID of the MailThread object that is currently being viewed in the list
	 * @param viewSubject the text for the placeholder record written after the list
	 */
	static void updateStore(String id, Vector list, String currentId, String viewSubject){
		
		try{
			// without a current item the list is written ahead of the stored records
			boolean prepend = (currentId == null || currentId.length() == 0);
			// read the previous record set from the store
			byte[] data = RecordStoreHelper.readRecord(id, 0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MailThread cand;
			int written = 0, offset= 0;
			boolean found = false;
			if (prepend) {
				for (int i = 0; i < list.size(); i++) {
					baos.write(encodeRecord((MailThread)list.elementAt(i)));
				}
				written = list.size();
				// check whether the first stored record is in the list
				cand = decodeRecord(data, 0);
				// Older records are kept only when the first stored record is also in the new
				// list, showing the two sets overlap; if they don't, the stored set is dropped.
				found = (findMatch(cand, list) != null);
				if (cand != null)
					offset += (readRecordLength(data, 0) + 2);
			}
			if (prepend) {
				// write out the stored records which aren't found in the list
				MailThread seen = null, cur;
				// At most 60 stored records are read back in this pass.
				int i, cnt = 60;
				int before = written;
				if (found) {
					for(i = 0; i < cnt; i++) {
						cur = decodeRecord(data, offset);
						if (cur == null) {
							break;
						}
						offset += (readRecordLength(data, offset) + 2);
						seen = findMatch(cur, list);
						if (seen == null) {
							written++;
							baos.write(encodeRecord(cur));
						}
					}
				}
				// nothing kept from the store: append a deleted placeholder record
				if (written == before) {
					if (viewSubject != null && viewSubject.length() > 0) {
						cand = new MailThread(FeedScreen.prepareText(viewSubject), "", "", null, false, false, false, 0l);
						cand.deleted = true;
						cand.note = "0";
						cand.limit = (short)list.size();
						baos.write(encodeRecord(cand));
					}
				}
			} else {
				MailThread seen = null;
				// the last list item written in place of a stored record
				MailThread lastReplaced = null;
				// read up to 60 stored items
				for (int i = written, cnt = 60; i < cnt; i++) {
					cand = decodeRecord(data, offset);
					if (cand == null)
						break;
					offset += (readRecordLength(data, offset) + 2);
					// the current item is still stored
					if (cand.id.equals(currentId)) {
						found = true;
					}
					// a stored record that is also in the list is replaced by the list's item
					seen = findMatch(cand, list);
					// A deleted list item never replaces a stored record, and stored deleted records
					// are never copied here; a following deleted placeholder is written once, after
					// the list.
					if (seen != null && !seen.deleted) {
						found = true;
						if (!cand.deleted) {
							lastReplaced = seen;
							written++;
							baos.write(encodeRecord(seen));
						}
					} else if (!cand.deleted ) {
						// not in the list, write it unchanged
						written++;
						baos.write(encodeRecord(cand));
					}
				}
				if (found) {
					boolean noneReplaced = (lastReplaced == null);
					boolean done = false;
					// With no stored record replaced, the whole list is appended, capped at 60
					// records written in total.
					if (noneReplaced) {
						for (int i = 0; i < list.size() && written < 60; i++) {
							baos.write(encodeRecord((MailThread)list.elementAt(i)));
							written++;
						}
						done = true;
					} else {
						// write the list items after the last replaced one
						for (int i = 0; i < list.size(); i++) {
							cand = (MailThread)list.elementAt(i);
							if (done && written < 60) {
								baos.write(encodeRecord(cand));
								written++;
							}
							if (cand.id.equals(lastReplaced.id)) {
								done = true;
								if (written >= 60)
									break;
							}
						}
					}
					if (done) {
						cand = decodeRecord(data, offset);
						// no more stored records: append a deleted placeholder record
						if (cand == null && viewSubject != null) {
							cand = new MailThread(FeedScreen.prepareText(viewSubject), "", "", null, false, false, false, 0l);
							cand.deleted = true;
							cand.note = "0";
							cand.limit = (short)list.size();
							baos.write(encodeRecord(cand));
						} else if (cand != null && cand.deleted) {
							baos.write(encodeRecord(cand));
						}
					}
				} else {	// the current item was never found
					// the store is empty: write the list and drop the companion store
					if (written == 0 && (data == null || data.length == 0)) {
						for (int i = 0; i < list.size() && written < 60; i++) {
							baos.write(encodeRecord((MailThread)list.elementAt(i)));
							written++;
						}
						RecordStoreHelper.deleteStore('m' + id);
					} else {
						// keep a following deleted record
						cand = decodeRecord(data, offset);
						if (cand != null && cand.deleted)
							baos.write(encodeRecord(cand));
					}
				}
			}

			data = baos.toByteArray();
			RecordStoreHelper.writeRecord(data, id, 0, true);
		}catch(Throwable t){}
	}
	
	private static MailThread findMatch(MailThread cand, Vector list) {
		MailThread cTmp;
		if (cand == null || list == null)
			return null;
		for (int i = 0; i < list.size(); i++) {
			cTmp = (MailThread)list.elementAt(i);
			if (cTmp.id.equals(cand.id))
				return cTmp;
		}
		return null;
		
	} 

	public MailThread(String uid, String header, String jid, MailSource source, boolean isUnread, boolean star, boolean archive, long stamp) {
		super(null);
		
		id = uid;
		title = header;
		
		sender = jid;
		// a timestamp this low is treated as not set
		timestamp = (stamp < 100000000 ? 0 : stamp);
		
		unread = isUnread;
		starred = star;
		archived = archive;
		parent = source;
	}

	public final void paint(Graphics g, int y, boolean focused) {

		g.getClipHeight();
		int tw = g.getClipWidth();

		// expand the clip for the focus border
		g.setClip(g.getClipX() - 2, g.getClipY() - 1, g.getClipWidth() + 4, g.getClipHeight() + 1);

		if (focused) {
			g.setColor(SkinLoader.getSkinColorAt(8));
			g.drawRect(0 - 2, 0 - 1, (tw - 1 + 4), height);

		}

		int textColor = (unread ? 0 : 0x777777); 
			
		g.setColor(textColor);
		// bold picks which font getFont returns, so it must be set before each getFont
		// call.
		bold = 1;
		g.setFont(getFont());
		
		int fontHeight = getFont().getHeight();
		int headHeight = fontHeight >> 2; 
		int y0 = 1;
		y0 += headHeight;
		if (!this.compact && parent != null && parent.iconPath != null) {
			Image icon = ImageCache.getImage(parent.iconPath);
			if (icon != null) {
				g.drawImage(icon, 1, y0, Graphics.LEFT | Graphics.TOP);
			}
		}
		int interval = 2;
		// The offset of 18 leaves room for the source icon, which is only drawn when not compact.
		if (!this.compact) interval += 18;
		g.drawString(firstLine, interval, y0, Graphics.LEFT | Graphics.TOP);
		if (dateLabel != null) {
			g.setColor(unread ? 0x800000 : 0x955f60);
			g.drawString(dateLabel, tw - 2, y0, Graphics.RIGHT | Graphics.TOP);
			g.setColor(textColor);
		}
		y0 += fontHeight;
		if (secondLine != null) {
			g.drawString(secondLine, interval, y0, Graphics.LEFT | Graphics.TOP);
			y0 += fontHeight;
		}
		if (starred) {
			if (this.compact) {
				interval += 18;
			}
			g.drawImage(ImageCache.loadJarImage("_injar101"), 2, y0, Graphics.LEFT | Graphics.TOP);

		}

		bold = 0;
		g.setFont(getFont());
		fontHeight = getFont().getHeight();
		
		if (senderLabel != null) {
			g.setColor(unread ? 0x800000 : 0x955f60);
			g.drawString(senderLabel, interval, y0, Graphics.LEFT | Graphics.TOP);
			g.setColor(textColor);
			
		}
		if (snippet != null && senderWidth >= 0) {
			g.drawString(snippet, interval + senderWidth, y0, Graphics.LEFT | Graphics.TOP);
		}
		
		y0 += fontHeight;
		if (lastLine != null) {
			g.drawString(lastLine, interval, y0, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final int getIconFrame() {
		return 0;
	}

	final void updateLayout(boolean compact) {

		this.compact = compact;
		this.dateLabel = WapTextUtils.formatRelativeDate(timestamp);
		int tw = DeviceInfo.getScreenWidth();
		int winWidth = tw - (2 * 4);
		
		Vector wrapped = new Vector();
		bold = 1;
		int fontHeight = getFont().getHeight();
		width = winWidth;
		int maxWidth = winWidth;
		// the first line leaves room for the date and the icon
		maxWidth -= (getFont().stringWidth(dateLabel) + 4 + 18);
		int height = fontHeight;	// this is going to hold the height accum
		
		WapTextUtils.wrapTextInto(title, getFont(), wrapped, maxWidth);
		firstLine = (String)wrapped.elementAt(0);
		if (wrapped.size() > 1) {
			// wrap the rest of the title into the second line
			String secondPart = (String)wrapped.elementAt(1);
			// reset the wrapped vector so we have its space
			wrapped.setSize(0);
			// The rest of the title is searched for after the first line, so the same text coming
			// earlier in the title is not taken for it.
			WapTextUtils.wrapTextInto(title.substring(title.indexOf(secondPart, firstLine.length())), getFont(), wrapped, winWidth - 18);
			secondLine = (String)wrapped.firstElement();
			if (wrapped.size() > 1) {
				secondLine = secondLine.trim() + "...";
			}
			height += fontHeight;
		} else {
			secondLine = null;
		}
		wrapped.setSize(0);
		// the sender lines use the other font
		bold = 0;
		Font font = getFont();
		int lineHeight = font.getHeight();
		height += lineHeight;
		String senderText;
		int width;
		boolean has = (parent != null && !this.compact);
		String base = sender.trim();
		if (has && base.length() > 0)
			senderText = " - " + base;
		else senderText = base;
		width = (this.starred || !this.compact ? winWidth - 18 : winWidth);
		int tmp;
		if (has) {
			String sourceLabel = WapTextUtils.truncateWithEllipsis(parent.displayName, "", winWidth / 2, font);
			tmp = font.stringWidth(sourceLabel);
			senderLabel = sourceLabel;
			senderWidth = tmp;
		} else {
			senderLabel = null;
			senderWidth = 0;
		}
		// senderWidth is 0 or a string width here, so it is never negative and the negative
		// branches below do not run.
		if (senderWidth >= 0)
			tmp = (senderWidth < 0 ? width : (width - senderWidth));
		else tmp = width;
		tmp -= (senderWidth < 0 ? font.stringWidth("...") : 0);
		WapTextUtils.wrapTextInto(senderText, font, wrapped,
			tmp);
		// now we have lines 3 & 4 ...
		if (senderWidth < 0) {
			snippet = null;
			lastLine = (String)wrapped.elementAt(0);
			if (wrapped.size() > 1) {
				lastLine = lastLine.trim() + "...";
			}
			height += lineHeight;
		} else {
			snippet = (String)wrapped.elementAt(0);
			if (wrapped.size() > 1) {
				String rest = senderText.substring(senderText.indexOf((String)wrapped.elementAt(1), snippet.length()));
				// wrap the rest onto the last line
				wrapped.setSize(0);
				WapTextUtils.wrapTextInto(rest, font, wrapped,
					width - font.stringWidth("..."));
				lastLine = (String)wrapped.elementAt(0);
				if (wrapped.size() > 1) {
					lastLine = lastLine.trim() + "...";
				}
				height += lineHeight;
			} else {
				lastLine = null;
			}
		}	
		
		wrapped.setSize(0);
		// add a small footer space
		this.rowHeight = (height += (fontHeight / 2) + (1 * 2));
		
		this.height = height;
	}

}
