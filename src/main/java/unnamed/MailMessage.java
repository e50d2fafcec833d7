package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Почтовое сообщение
 *
 */
public final class MailMessage extends LabeledItem implements ValueSource {

	/**
	 * Идентификатор сообщения
	 */
	public final String nodeId;

	/**
	 * Текст заголовка сообщения
	 */
	private String normalizedSubject;

	/**
	 * Заголовок сообщения
	 */
	public String subject;

	/**
	 * Первая строка сообщения
	 */
	public String firstLine;

	/**
	 * Текст сообщения
	 */
	private String preview = "Загрузка...";

	/**
	 * Признак непрочитанного сообщения
	 */
	private boolean unread = false;

	/**
	 * Признак наличия вложений
	 */
	private boolean hasAttachments = false;

	/**
	 * Признак присутствия в сообщении флага
	 */
	private boolean flagged = false;

	/**
	 * Дата сообщения
	 */
	private long date;

	/**
	 * Получатель
	 * 
	 * false - для входящих сообщений
	 * true - для исходящих сообщений
	 */
	private final boolean showRecipient;

	/**
	 * Текст даты
	 */
	private String dateText = null;

	/**
	 * Отправитель
	 */
	public EmailAddress sender;

	/**
	 * Список адресов получателей сообщения
	 */
	private Vector to;

	/**
	 * Список адресов получателей копии сообщения
	 */
	private Vector cc;

	/**
	 * Список идентификаторов меток сообщения
	 */
	private Vector labelIds;

	/**
	 * Адрес ответа
	 */
	private String replyTo = "";

	/**
	 * Состояние сообщения: 0 - прочитано, 1 - не прочитано, 2 - отвечено,
	 * 3 - переслано
	 */
	public int status = 0;

	/**
	 * Ширина пробела
	 */
	private static int spaceWidth = -1;

	/**
	 * Кэшированное сообщение
	 */
	private StoredMessage loadResult;

	/**
	 * Индекс сообщения
	 */
	public final int index;

	/**
	 * Исходный XML-элемент сообщения
	 */
	private XmlElement sourceNode;

	/**
	 * Смещение значка сообщения
	 */
	private byte iconOffset = 0;

	/**
	 * Отправитель сообщения
	 */
	private String wrappedSender = "";

	/**
	 * Признак изменений окна сообщения
	 */
	private boolean layoutDirty = true;

	/**
	 * Нижний колонтитул сообщения
	 */
	private String footerText;

	/**
	 * Конструктор сообщения по теме и идентификатору
	 */
	public MailMessage(String subject, String guid, int index,
			boolean showRecipient) {
		// The constructor by subject leaves labelIds null, so label code must accept a null list.
		super(SpriteSheet.getSmallIcons());
		this.index = index;

		setSubject(subject);
		this.nodeId = guid;

		this.showRecipient = showRecipient;
		to = new Vector();
		cc = new Vector();
		relayout();
	}

	/**
	 * Конструктор сообщения по XML-элементу
	 */
	public MailMessage(XmlElement item, int index, boolean showRecipient) {
		super(SpriteSheet.getSmallIcons());
		this.index = index;
		to = new Vector();
		cc = new Vector();
		labelIds = new Vector();
		this.showRecipient = showRecipient;
		nodeId = item.getAttribute("node");
		setSubject(item.getAttribute("name"));

		XmlElement x = item.findChild("x", "yandex:mail");
		XmlElement fromElement = x.getChild("from");

		String fromAddress;
		String fromName;

		if (fromElement == null) {
			fromAddress = "";
			fromName = "";
		} else {
			fromAddress = fromElement.getText();
			fromName = fromElement.getAttribute("title");
		}

		setSender(new EmailAddress(fromAddress, fromName));

		Vector toElements = x.findChildren("to", null);

		if (toElements != null) {
			for (int i = 0; i < toElements.size(); i++) {
				XmlElement recipientElement = (XmlElement) toElements.elementAt(i);

				String recipientAddress = recipientElement.getText();
				// Recipients reported as "no_address" are skipped and never shown.
				if ("no_address".equals(recipientAddress)) {
					continue;
				}
				String recipientName = recipientElement.getAttribute("title");
				EmailAddress recipient = new EmailAddress(recipientAddress, recipientName);
				to.addElement(recipient);
			}
		}

		Vector labels = x.findChildren("lid", null);
		// The message element must carry an x child in the yandex:mail namespace; without it the
		// constructor throws.
		for (int i = 0; i < labels.size(); i++) {
			XmlElement labelElement = (XmlElement) labels.elementAt(i);

			String labelId = labelElement.getText();
			labelIds.addElement(labelId);
		}
		replyTo = x.getChildText("reply_to");
		String statusStr = x.getChildText("status");
		// An unknown status string leaves status at its default 0, the read state.
		if (statusStr == null) {
			status = 0;
		} else if (statusStr.equals("read")) {
			status = 0;
		} else if (statusStr.equals("unread")) {
			status = 1;
		} else if (statusStr.equals("answered")) {
			status = 2;
		} else if (statusStr.equals("forwarded")) {
			status = 3;
		}
		unread = (status == 1);
		setBold(unread);
		hasAttachments = x.getChild("attach") != null;
		firstLine = x.getChildText("firstline");
		// Only one trailing newline is dropped from the first line.
		if (firstLine != null && firstLine.endsWith("\n")) {
			firstLine = firstLine.substring(0, firstLine.length() - 1);
		}

		// A message without a delay stamp keeps date 0 instead of failing.
		try {
			XmlElement stamp = item.findChild("delay", "urn:xmpp:delay");
			String dateStr = stamp.getAttribute("stamp");
			date = WapTextUtils.parseDateMillis(dateStr);
		} catch (Exception e) {
			// Supress any NullPointerExceptions
		}
		relayout();
	}

	public final void paint(Graphics g, int width,
			boolean selected) {

		// Widen the clip
		int w = g.getClipWidth();
		// The clip is widened by 2 pixels left and right and 1 up so the selection frame drawn at
		// -2,-1 is visible.
		g.setClip(g.getClipX() - 2, g.getClipY() - 1, g.getClipWidth() + 4,
				g.getClipHeight() + 1);
		int h = super.getHeight();

		g.setColor(SkinLoader.getSkinColorAt(8));

		if (selected) {
			// The frame height uses getValue, three text lines plus 5, so it also covers the
			// footer drawn for the selected row.
			g.drawRect(-2, -1, w - 1 + 4, getValue());
		}

		int textY = 4;

		Font font = getFont();

		g.setFont(font);

		// draw the representative icon
		if (icon != null) {
			icon.draw(g, getIconFrame(), 0, textY + iconY);

			if (hasAttachments) {
				icon.draw(g, 67, 0, textY
						+ iconY);
			}

			// answered
			if (status == 2) {
				icon.draw(g, 68,
						0, textY + iconY);
			}
			// forwarded
			if (status == 3) {
				icon.draw(g, 69,
						0, textY + iconY);
			}

			if (!DeviceInfo.lowMemory) {
				String filename = getAttachmentLabel();
				// Only the first label with an icon is drawn
				if (SpriteCache.hasIcon(filename)) {
					// A label icon that becomes available after construction triggers one relayout
					// so the sender text is narrowed by the icon width.
					if (layoutDirty) {
						layoutDirty = false;
						relayout();
					}
					SpriteCache.drawIcon(g, filename, iconWidth, textY + iconY);
					// The sender is shifted 16 pixels past a drawn label icon.
					iconOffset = 16;
				}
			}
		}

		// draw sender and date
		String errorText = getLoadErrorText();
		if (errorText != null) {
			dateText = errorText;
		} else {
			if (dateText == null) {
				dateText = WapTextUtils.formatRelativeDate(date);
				relayout();
			}
		}

		g.setColor(SkinLoader.getSkinColorAt(4));
		g.drawString(wrappedSender, iconWidth + 2 + iconOffset, 4, Graphics.TOP | Graphics.LEFT);

		g.drawString(dateText, w - 1, 4, Graphics.TOP | Graphics.RIGHT);

		// -------------------
		// Draw the labels and the subject
		// -------------------
		int labelOffset = iconWidth + 2;

		// Labels and subject sit on the second row, one text height below the top plus 4.
		int y = h + 4;
		if (labelIds != null && labelIds.size() > 0) {
			// Normal labels share 40 percent of the row width, e.g. 240 pixels with 3 labels gives
			// 32 pixels each.
			int maxItemLabelWidth = w * 4 / 10;
			// See how many normal labels we have
			int normalLabelCount = 0;
			int labelCount = labelIds.size();
			for (int i = 0; i < labelCount; i++) {
				FolderItem item = FolderManager .findFolderItem((String) labelIds.elementAt(i));
				if (item != null && item.type == 1) {
					normalLabelCount++;
				}
			}
			int maxOneItemLabelWidth = 0;
			if (normalLabelCount != 0) {
				maxOneItemLabelWidth = (maxItemLabelWidth)/normalLabelCount;
			}

			int labelHeight = h - 2;

			// One ellipsis at the end if there are more than 3 normal labels
			boolean singleEllipsis = normalLabelCount > 3;
			// Only draw up to 3 normal labels
			int normalCountLeft = 3;
			for (int i = 0; i < labelCount; i++) {
				FolderItem item = FolderManager .findFolderItem((String) labelIds.elementAt(i));
				if (item == null) {
					continue;
				} else if (item.type == 3) {
					// Draw the important label icon
					g.drawImage(ImageCache.loadJarImage("_injar101"),
							2, y, Graphics.TOP | Graphics.LEFT);
				} else if (item.type == 1
						&& normalCountLeft > 0) {
					// draw the label, which needs rounding the background
					// color of the label
					normalCountLeft--;
					labelOffset += drawLabel(g, item, labelOffset, y,
							maxOneItemLabelWidth, labelHeight) + 2;
				}
			}
			g.setColor(SkinLoader.getSkinColorAt(4));
			if (singleEllipsis) {
				int dotdotW = font.stringWidth("...");
				g.drawString("...", labelOffset, y, Graphics.TOP | Graphics.LEFT);
				labelOffset += dotdotW;
			}
		}
		if (subject != null) {
			g.drawString(subject, labelOffset, y, Graphics.TOP | Graphics.LEFT);
		}

		// check if this message has focus, in which case we'll draw the first
		// line of
		// the message
		if (selected && footerText != null) {
			// The first line is drawn on the third row, only for the selected message.
			int firstLineY = y + h;
			font = FontCache.getSmallPlainFont();
			g.setFont(font);
			g.setColor(SkinLoader.getSkinColorAt(3));
			g.drawString(footerText, 2 + iconWidth, firstLineY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Отрисовать надпись ярлыка
	 * 
	 * @param g Графический контекст
	 * @param item Ярлык
	 * @param xOffset Смещение по оси X
	 * @param y Смещение по оси Y
	 * @param width Максимальная ширина
	 * @param height Высота ярлыка
	 * @return labelW Отрисовывает надпись ярлыка и возвращает ширину
	 *         отображения
	 */
	public static int drawLabel(Graphics g, FolderItem item, int xOffset, int y, int width, int height) {
		// Draw the given label item.
		int labelW = Math.min(width, g.getFont().stringWidth(item.name) + 2);
		// Every label is at least 7 pixels wide even when its width share is smaller.
		if (labelW < 7)
			labelW = 7;

		// Make sure the label doesn't draw anything outside of the bounding box
		// by clipping the graphics
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Label drawing is clipped to its box, and the caller's clip is restored before returning.
		g.clipRect(xOffset, y, labelW, height);

		g.setColor(item.color);
		g.fillRoundRect(xOffset, y, labelW, height,5,5);

		g.setColor(0xffffff);
		g.drawString(item.name, xOffset + 1, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipx, clipy, clipW, clipH);
		return labelW;
	}

	public final int getIconFrame() {
		if (flagged) {
			return 18;
		} else {
			return unread ? 65
					: 66;
		}
	}

	public final int getPadding() {
		return 0;
	}

	public final int getHeight() {
		// Unselected height is two text lines plus 5; getValue adds the third line used when
		// selected.
		return (super.getHeight() << 1) + 5;
	}

	public final int getValue() {
		return super.getHeight() * 3 + 5;
	}

	/**
	 * Возвращает адрес отправителя e-mail сообщения
	 */
	public final EmailAddress getSender() {
		return sender;
	}

	/**
	 * Устанавливает отправителя сообщения
	 */
	public final void setSender(EmailAddress sender) {
		this.sender = sender;
		relayout();
	}

	/**
	 * Возвращает предпросмотр сообщения
	 */
	public final String getPreview() {
		return preview;
	}

	/**
	 * Устанавливает текст предпросмотра сообщения
	 */
	public final void setPreview(String text, boolean first) {
		if (text == null) {
			preview = "";
			return;
		}

		preview = WapTextUtils.stripControlChars(text);
		if (first && text != null) {
			if (firstLine == null || firstLine.length() == 0) {
				String trimmed = text.length() > 50 ? text.substring(0, 50): text;
				firstLine = HtmlDocument.collapseWhitespace(WapTextUtils.stripHtmlTags(trimmed));
			}
		}
	}

	/**
	 * Возвращает нормализованную тему сообщения
	 */
	public final String getNormalizedSubject() {
		return normalizedSubject;
	}

	/**
	 * Возвращает тему сообщения
	 */
	public final String getSubject() {
		return subject;
	}

	/**
	 * Устанавливает тему сообщения
	 */
	public final void setSubject(String subject) {
		normalizedSubject = (subject == null ? null : HtmlDocument
				.escapeWithBreaks(subject));
		this.subject = subject;
	}

	/**
	 * Возвращает дату сообщения (в милисекундах)
	 */
	public final long getDate() {
		return date;
	}

	/**
	 * Устанавливает дату сообщения
	 */
	public final void setDate(long millis) {
		date = millis;
		relayout();
	}

	/**
	 * Возвращает список адресатов
	 */
	public final Vector getTo() {
		return to;
	}

	/**
	 * Устанавливает список адресатов
	 */
	public final void setTo(Vector to) {
		this.to = to;
	}

	/**
	 * Устанавливает указанный адрес единственным получателем
	 */
	public final void setSingleRecipient(EmailAddress a) {
		to.removeAllElements();
		to.addElement(a);
	}

	/**
	 * Возвращает список адресатов в копии
	 */
	public final Vector getCc() {
		return cc;
	}

	/**
	 * Добавление адреса в копию
	 */
	public final void addCc(EmailAddress a) {
		// Addresses are compared by the email field only, so a same address with another name is
		// not added twice.
		if (!containsAddress(cc, a)) {
			cc.addElement(a);
		}
	}

	/**
	 * Добавление в копию всех адресов, которых нет среди получателей
	 */
	public final void addCcAll(Vector a) {
		if (a == null || a.isEmpty())
			return;
		for (int i = 0; i < a.size(); i++) {
			EmailAddress c = (EmailAddress) a.elementAt(i);
			// Addresses already in the to list are skipped, but duplicates already in cc are not
			// checked.
			if (!containsAddress(to, c)) {
				cc.addElement(c);
			}
		}
	}

	/**
	 * Удаление адреса из копии
	 */
	public final void removeCc(EmailAddress a) {
		Vector v = cc;
		if (a == null || v == null || v.isEmpty())
			return;
		for (int i = 0; i < v.size(); i++) {
			EmailAddress curr = (EmailAddress) v.elementAt(i);
			if (curr.email.equals(a.email)) {
				v.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Возвращает признак не прочитанного сообщения
	 */
	public final boolean isUnread() {
		return unread;
	}

	/**
	 * Устанавливает признак не прочитанного сообщения
	 */
	public final void setUnread(boolean unread) {
		this.unread = unread;
		setBold(unread);
	}

	/**
	 * Устанавливает признак наличия вложений
	 */
	public final void setHasAttachments() {
		this.hasAttachments = true;
	}

	/**
	 * Возвращает признак наличия флага
	 */
	public final boolean isFlagged() {
		return flagged;
	}

	/**
	 * Устанавливает признак наличия флага
	 */
	public final void setFlagged() {
		this.flagged = true;
	}

	/**
	 * Возвращает нормированную тему сообщения
	 */
	public final String getText() {
		return normalizedSubject;
	}

	/**
	 * Validate whether the given email address is *contained* in the given
	 * recipients list
	 * 
	 * @param recipients
	 *            the list of recipients to check
	 * @param email
	 *            the email address to look for
	 * @return true if the address already exist in the recipient list.
	 */
	private static boolean containsAddress(Vector recipients, EmailAddress email) {
		if (recipients == null || recipients.isEmpty()) {
			return false;
		}

		for (int i = 0; i < recipients.size(); i++) {
			EmailAddress recipient = (EmailAddress) recipients.elementAt(i);
			if (recipient.email.equals(email.email)) {
				return true;
			}
		}
		return false;
	}

	public final Vector getLabels() {
		return labelIds;
	}

	public final String getAttachmentLabel() {
		if (labelIds == null || labelIds.isEmpty())
			return null;
		int size = labelIds.size();
		for (int i = 0; i < size; i++) {
			FolderItem item = FolderManager.findFolderItem((String) labelIds
					.elementAt(i));
			if (item == null) {
				continue;
			} else if (item.type == 2) {
				return item.symbol;
			}
		}
		return null;
	}

	public final boolean isPriorityHigh() {
		if (labelIds == null || labelIds.isEmpty())
			return false;
		int size = labelIds.size();
		for (int i = 0; i < size; i++) {
			FolderItem item = FolderManager.findFolderItem((String) labelIds
					.elementAt(i));
			if (item == null)
				continue;
			if (item.type == 3) {
				String name = item.symbol;
				if (name.equals("priority_high")) {
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Взять адрес для ответа
	 * 
	 * @return адрес
	 */
	public final String getReplyTo() {
		return replyTo;
	}

	/**
	 * Установить адрес для ответа
	 * 
	 * @param replyTo адрес
	 */
	public final void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	private String getLoadErrorText() {
		String errorText = null;
		// A marked value of 1 shows a fixed error word; any other stored result shows its preview
		// in place of the date.
		if (this.loadResult != null && this.loadResult.marked == 1) {
			errorText = "ошибка";
		} else if (this.loadResult != null) {
			errorText = this.loadResult.preview;
		}
		return errorText;
	}

	final void setLoadResult(StoredMessage loadResult) {
		this.loadResult = loadResult;
	}

	private void relayout() {
		iconOffset = 0;
		if (!DeviceInfo.lowMemory
				&& SpriteCache.hasIcon(getAttachmentLabel())) {
			iconOffset = 16;
			layoutDirty = false;
		}
		// The date text is cleared so a changed date or load result is formatted again.
		dateText = null;

		// compute the sender
		StringBuffer buffer = new StringBuffer();
		buffer.setLength(0);
		if (showRecipient) {
			if (to == null || to.isEmpty()) {
				buffer.append("(Адрес не указан)");
			} else {
				EmailAddress recipient = (EmailAddress) to.elementAt(0);
				buffer.append(recipient.getDisplayName());
			}
		} else if (sender != null) {
			buffer.append(sender.getDisplayName());
		}

		// determine the displayed date
		String errorText = getLoadErrorText();
		if (errorText != null) {
			dateText = errorText;
		} else {
			if (dateText == null) {
				dateText = WapTextUtils.formatRelativeDate(date);
			}
		}

		Font font = getFont();

		// Get the width of a single whitespace
		if (spaceWidth == -1) {
			// The space width is measured once and cached for all messages, using the first
			// message's font.
			spaceWidth = font.stringWidth(" ") + 1;
		}
		// Space left for the sender is screen width minus the icon, two spaces and margins, then
		// the date and label icon widths.
		int sw = DeviceInfo.getScreenWidth() - 2 - iconWidth - spaceWidth - spaceWidth - 4;

		int width = sw - font.stringWidth(dateText) - iconOffset;
		wrappedSender = WapTextUtils.getCachedLabel(buffer.toString(), width, font).text;
		footerText = firstLine == null ? null : WapTextUtils.getCachedLabel(firstLine, sw, font).text;
	}

	final void setSourceNode(XmlElement sourceNode) {
		this.sourceNode = sourceNode;
	}

	final XmlElement getSourceNode() {
		return sourceNode;
	}

	final String getFolder() { 
		return parseFolder(nodeId);
	}

	final String getLocalId() {
		String path = this.nodeId;

		if (path != null && path.indexOf('/') != -1) {
			return path.substring(path.indexOf('/') + 1);
		}

		return "";
	}
	
	
	public static String parseFolder(String path) {
		String folderPath;

		if (path != null && path.indexOf('/') != -1) {
			folderPath = path.substring(0, path.indexOf('/'));
		} else {
			folderPath = "";
		}
		return folderPath;
	}

}
