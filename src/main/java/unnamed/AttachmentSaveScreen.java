package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Экран просмотра списка вложений. Поддерживает возможность сохранения вложений
 * на устройство пользователя.
 * 
 */
public final class AttachmentSaveScreen 
extends ListScreen 
implements ResponseHandler, ResultCallback, RankFunction, CommandListener {

	/**
	 * Команда сохранения вложения
	 */
	private Command saveCommand = new Command("Сохранить", Command.OK, 2);

	/**
	 * Команда удаления вложения
	 */
	private Command deleteCommand = new Command("Удалить", Command.OK, 2);

	/**
	 * Команда возврата к списку
	 */
	private Command backCommand = new Command("Назад", Command.BACK, 100);

	/**
	 * Элементы списка вложений
	 */
	private final Vector items;
	
	/**
	 * Список вложений
	 */
	private Vector attachments;

	/**
	 * Путь сохранения файла
	 */
	private String savePath;
	
	/**
	 * Индекс сохраняемого в текущий момент вложения
	 */
	private int savingIndex;

	/**
	 * Количество байтов, сохраненных из вложения
	 */
	private int savedBytes;
	
	/**
	 * Файл сохраняемого вложения
	 */
	private FileAccess fileWriter;
	
	/**
	 * Поток данных сохраняемого файла
	 */
	private OutputStream outputStream;
	
	/**
	 * Статус выполнения сохранения файла
	 */
	private boolean saving = false;

	/**
	 * Время начала сохранения
	 */
	private long lastActivity = 0;
	
	/**
	 * Таймаут ожидания первой части вложения
	 */
	private long timeout = 60000;
	
	/**
	 * признак локального вложения
	 */
	private boolean isLocal;
	
	/**
	 * Признак отмены сохранения файла
	 */
	private boolean cancelled = false;

	/**
	 * Экран просмотра статусов
	 */
	private CancelScreen cancelScreen;
	
	/**
	 * Конструктор класса Инициализация переменных списка вложений
	 */
	public AttachmentSaveScreen(Vector attachments) {
		// The screen is shown before the list is filled; items stays null until the constructor
		// assigns it, which is why getItemCount tolerates a null list.
		showThis();
		setWrap(true);
		setParentForm(new ItemPanel(3,
				new Integer(68), "Список вложений"));

		addCommand(backCommand);
		setCommandListener(this);

		items = new Vector();
		this.attachments = attachments;
		isLocal = false;
		// Any Attachment in the list marks the whole screen as local, so it offers delete instead
		// of save for every row, even when MimePart entries are mixed in.
		for (int i = 0; i < attachments.size(); i++) {
			Object entry = attachments.elementAt(i);

			if (entry instanceof Attachment) {
				Attachment att = (Attachment) entry;

				// Добавим строку с названием и размером вложения
				addItem("", att.name, att.size);
				isLocal = true;

			} else {
				MimePart mp = (MimePart) entry;

				// Добавим строку с названием и размером вложения
				addItem(mp.contentType, mp.name, mp.size);
			}
		}
		updateCommands();

		// The screen is registered for stanzas here and again in handle, so ranking can start
		// before any save is requested.
		StanzaDispatcher.getInstance().register(this);
	}

	/**
	 * Добавить вложение в список
	 * 
	 * @param type MIME-тип вложения
	 * @param title Название вложения
	 * @param length Размер в байтах вложения
	 */
	private void addItem(String type, String title, long length) {
		String imageLabel;
		if (MimePart.isType(type, "text"))
			imageLabel = ":txticon";
		else if (MimePart.isType(type, "image"))
			imageLabel = ":imgicon";
		else if (MimePart.isType(type, "audio"))
			imageLabel = ":audioicon";
		else
			imageLabel = ":arcicon";

		String text = imageLabel
				+ " " 
				+ title 
				+ " (" 
				+ WapTextUtils.formatFileSize(length) 
				+ ")";
		TextItem item = new TextItem("", text, getContentWidth());
		items.addElement(item);
	}
	
	public final synchronized void paint(Graphics g) {
		super.paint(g);
	}

	protected final int getItemCount() {
		if(items == null) return 0;
		
		return items.size();
	}

	protected final View getItem(int index) {
		return (View)items.elementAt(index);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			StanzaDispatcher.getInstance().removeHandler(this);
			GameCanvas.getInstance().setScreen(listener);

		} else if (c == saveCommand) {
			activateSelected();

		} else if (c == deleteCommand) {
			try {
				// The attachment and its display row are removed at the same index so the two
				// vectors stay aligned; an out-of-range index throws and the exception is
				// swallowed.
				attachments.removeElementAt(selected);
				items.removeElementAt(selected);
				// Moving the selection back keeps it on a valid row after the last row is removed;
				// with the first row removed it stays at zero.
				if (selected > 0)
					selected--;
				MailComposeScreen.rebuildPending = true;
				updateCommands();
				refreshScreen();
			} catch (Exception e) {
				// ignore errors
			}

		}

	}

	/**
	 * Local attachments cannot be saved; for remote ones the folder chooser is opened later
	 * through the callback queue.
	 */
	public final void activateSelected() {
		if (!isLocal) {
			CallbackQueue.getInstance().post(this, null);
		}
	}

	/**
	 * Открыть выбор пути для сохранения вложения
	 * 
	 * @param result Не используется
	 */
	public final void accept(Object result) {
		try {
			cancelled = false;
			new FileBrowser(this, true, -1L, null, -1);
		} catch (Exception ioe) {
		}
	}

	public final int rank(XmlElement stanza) {

		try {
			// The timeout only applies while no byte has arrived: once any chunk is written, a
			// stalled download is never aborted here.
			if (saving && savedBytes == 0 && lastActivity + timeout < System.currentTimeMillis()) {
				getItem();
			}

			String id = stanza.getAttribute("id");
			if (id == null)
				return 0;

			// Only replies with these two ids are claimed, a mailrq reply only while a save runs;
			// returning 0 leaves the stanza for other handlers.
			if (!(saving && id.equals("mailrq")) && !id.equals("attach-partial_1")) {
				return 0;
			}

			if (!(stanza instanceof IqPacket))
				return 0;

			if (id.equals("attach-partial_1")) {
				MimePart mp = (MimePart) attachments.elementAt(savingIndex);

				XmlElement query = stanza.findChild("query", "yandex:mail:attach");
				// A reply for another attachment is ignored, so a late chunk from an earlier save
				// is not written into the current file.
				if (!query.getAttribute("attach").equals(mp.id))
					return 0;

				Vector errors = stanza.findChildren("error", null);
				if (errors != null && !errors.isEmpty()) {
					getItem();
					return 2;
				}

				XmlElement data = query.getChild("data");
				boolean last = query.getChild("last_data_chunk") != null;
				String chunk = data.getText();

				OutputStream local = this.outputStream;
				String localSavePath = this.savePath;
				FileAccess localFileAccess = this.fileWriter;

				// A cancelled download consumes the reply without writing it and clears the flag
				// so the next save starts clean.
				if (cancelled) {
					// Download cancelled
					cancelled = false;
					return 2;
				}

				// Open the file if it is not open yet
				if ((localFileAccess == null || local == null) && localSavePath != null) {
					this.fileWriter = FileAccess.open(localSavePath);
					this.outputStream = local = this.fileWriter.openOutputStream();
				}

				byte[] rawData = WapTextUtils.base64DecodeBytes(chunk);
				// savedBytes is also the offset of the next request, so it must grow before
				// requestAttachmentChunk runs.
				savedBytes += rawData.length;
				cancelScreen.setProgress(savedBytes);

				local.write(rawData);

				// The final chunk closes the file through onDeactivate, which also resets the
				// offset to zero.
				if (last) {
					// Download complete
					onDeactivate();
					cancelScreen.cancel();

				} else {
					if (cancelled == true) {
						// Download cancelled
						cancelled = false;
						return 2;
					}

					// Download not complete yet, request the next part
					if (cancelScreen != null && !cancelScreen.cancelled) {
						requestAttachmentChunk(mp);
					} else {
						// Download cancelled: the file is closed and the offset reset
						onDeactivate();
						return 2;
					}
				}
				return 1;

			} else {
				// A mailrq reply without type throws here and is handled as a failed save by the
				// catch below.
				String type = stanza.getAttribute("type");
				if (!type.equals("error")) {
					return 1;
				}

				getItem();
				return 2;
			}

		} catch (Throwable err) {
			// Error downloading attachment
			getItem();
			return 2;
		}
	}

	/**
	 * Прервать сохранение и сообщить об ошибке
	 */
	private void getItem() {
		try {
			// The cancel screen is closed and redrawn twice with short pauses before the error
			// dialog appears.
			if (cancelScreen != null && !cancelScreen.cancelled) {
				cancelScreen.cancel();
				refreshScreen();
				try {
					Thread.sleep(300);
					refreshScreen();
					Thread.sleep(300);
					} catch (Exception e) {}
			}
		} catch (Exception e) {
		}
		saving = false;
		cancelled = false;
		new ConfirmScreen(
			"Не удалось сохранить вложение.",
			AttachmentSaveScreen.this,
			null);
			
			// close the file
			onDeactivate();
	}
	
	/**
	 * Обработать выбранный путь сохранения
	 */
	public final int handle(int command, Object arguments) {
		if (command == 1) {

			String selectedPath = (String) arguments;
			if (selectedPath == null || selectedPath.length() <= 0) {
				// Вернуться к списку вложений
				return 0;
			}
			// A path with neither a drive colon nor a leading slash is made absolute, e.g. "SD/"
			// becomes "/SD/".
			if (selectedPath.indexOf(':') == -1 && !selectedPath.startsWith("/")) {
				selectedPath = '/' + selectedPath;
			}

			// user selected a folder to save attachment
			savingIndex = selected;

			MimePart mp = (MimePart) attachments.elementAt(savingIndex);
			// Only the last component of the attachment name is appended, so a name with
			// directories cannot leave the chosen folder.
			savePath = selectedPath + fileNameOf(mp.name);

			StanzaDispatcher.getInstance().register(this);

			String statusText = "Сохранение: " + mp.name;
			Font font = FontCache.getMediumPlainFont();
			cancelScreen = new CancelScreen(WapTextUtils.getCachedLabel(statusText, 2 * DeviceInfo.getScreenWidth(), font).text, this);
			// The progress bar range is the expected size; rank advances it by savedBytes.
			cancelScreen.setMaxProgress(mp.size);

			lastActivity = System.currentTimeMillis();
			saving = true;

			// Sent once the progress screen and the state above are set, as rank uses them.
			// Запрос данных вложений
			requestAttachmentChunk(mp);
		}

		return 0;
	}

	/**
	 * Имя файла вложения без указания каталогов
	 * 
	 * @param name Имя вложения
	 * @return Последний элемент пути имени вложения
	 */
	static String fileNameOf(String name) {
		if (name == null) {
			return null;
		}
		// Both slash kinds are cut, e.g. "a\b/c.txt" gives "c.txt"; with no separator cut is -1
		// and the whole name is kept.
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1);
		// A bare "." or ".." would point at a directory, so it becomes "_" or "__".
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	/**
	 * Отправить запрос данных вложения
	 * 
	 * @param part Вложение
	 */
	private void requestAttachmentChunk(MimePart part) {
		IqPacket req = new IqPacket("mail.ya.ru", 1, "attach-partial_1");
		XmlElement query = req.createNamespacedChild("query", "yandex:mail:attach");
		query.setAttribute("attach", part.id);
		query.createChild("name", part.name);
		XmlElement inband = query.createChild("inband", null);
		// Each request asks for up to 5000 bytes starting at the bytes already saved.
		inband.setAttribute("offset", Integer.toString(savedBytes));
		inband.setAttribute("size", Integer.toString(5000));
		RequestQueue.enqueue(MainController.xmppSession, req, true);
	}

	public final void onDeactivate() {
		// Setting cancelled makes any chunk still in flight be dropped by rank.
		cancelled = true;

		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
		}
		try {
			if (fileWriter != null) {
				fileWriter.close();
			}
		} catch (Exception e) {
		}

		outputStream = null;
		fileWriter = null;

		saving = false;

		if (cancelScreen != null && !cancelScreen.cancelled) {
			cancelScreen.cancel();
		}
		savePath = null;
		savingIndex = 0;
		savedBytes = 0;
		saving = false;
	}

	/**
	 * Обновление команды меню списка вложений
	 */
	private synchronized void updateCommands() {
		// Only the command for the current mode is removed and re-added, and only while a row is
		// selected.
		removeCommand(isLocal ? deleteCommand : saveCommand);
		if (getSelectedItem() != null) {
			addCommand(isLocal ? deleteCommand : saveCommand);
		}
	}
}
