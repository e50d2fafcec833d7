package unnamed;

import java.util.Vector;

/**
 * Элемент текстового блока
 * 
 */
public class TextItem extends TextBlock implements ResponseHandler, LayoutListener, Closable {

	/**
	 * Управляющий символ преамбулы
	 */
	private String prefix;

	/**
	 * Текст элемента
	 */
	private String text;

	/**
	 * Максимальная ширина текстового блока
	 */
	private int maxWidth;

	/**
	 * Признак выбора элемента
	 */
	public boolean selectable = true;

	/**
	 * Цвет текстового блока
	 */
	private int color = 0xFFFFFF;

	/**
	 * Признак отключения ссылок в блоке
	 */
	public boolean linksDisabled = false;

	/**
	 * Ссылки текстового блока
	 */
	private Vector linkRanges;

	/**
	 * Конструктор класса Инициализация переменных текстового блока
	 * 
	 * @param prefix Управляющий символ преамбулы
	 * @param text Текст элемента
	 * @param maxWidth Максимальная ширина текстового блока
	 */
	public TextItem(String prefix, String text, int maxWidth) {
		linkRanges = new Vector();
		this.prefix = prefix;
		this.text = text;
		this.maxWidth = maxWidth;
		rebuildText();
	}

	/**
	 * Возвращает цвет текстового блока
	 * 
	 * @return color Цвет текстового блока
	 */
	public final int getBackColor() {
		return color;
	}

	public int getPadding() {
		return 0;
	}

	/**
	 * Сборка текстового блока
	 */
	public final void rebuildText() {
		lines = new Vector();

		StringBuffer sb = new StringBuffer();
		if (prefix != null) {
			sb.append(prefix);
		}
		sb.append("\u0004").append(ColorUtil.toPaddedHex(0)).append(text == null ? "" : text);
		boolean confirmSendLink = AppSettings.getInstance().confirmSend && !linksDisabled;
		SmileParser.wrapText(sb.toString(), 10485760, false, confirmSendLink, false, lines, this, maxWidth, SpriteSheet.getRibbonIcons());
		collectLinks();
	}

	public final void onLayoutDone(boolean deferredLayout) {
		updateHeight();
	}

	/**
	 * Добавить строку текстового блока
	 * 
	 * @param item Строка текстового блока
	 */
	public final void addLine(RichText item) {
		lines.addElement(item);
		updateHeight();
	}

	/**
	 * Собрать позиции ссылок текстового блока
	 */
	private void collectLinks() {
		linkRanges = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			RichText item = (RichText) lines.elementAt(i);
			if (!item.highlighted) {
				continue;
			}
			Vector tagsArray = item.items;
			int n = tagsArray.size();
			for (int j = 0; j < n; j++) {
				Object tag = tagsArray.elementAt(j);
				if (!(tag instanceof Integer) || (((Integer) tag).intValue() & 0xff000000) != 0x09000000) {
					continue;
				}
				if (j + 3 < n) {
					Object tag3 = tagsArray.elementAt(j + 3);
					if (tag3 instanceof Integer && (((Integer) tag3).intValue() & 0xff000000) == 0x0A000000) {
						Integer[] range = new Integer[2];
						range[0] = new Integer(i);
						range[1] = new Integer(j + 1);
						linkRanges.addElement(range);
					}
				}
				j += 2;
			}
		}
	}

	/**
	 * Проверить возможность закрытия текстового блока
	 */
	public final boolean canClose() {
		return selectable ? false : true;
	}

	public final int handle(int command, Object arg) {
		if (command == 10) {
			setText((String) arg);

		} else if (command == 9) {
			Vector names = (Vector) arg;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < names.size(); i++) {
				String thisName = (String) names.elementAt(i);
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(thisName);
			}
			if (sb.length() > 0) {
				setText(sb.toString());
			}
		}
		return 0;
	}

	/**
	 * Задать текст текстового блока
	 * 
	 * @param text Текст текстового блока
	 */
	private void setText(String text) {
		if (text.equals("")) {
			this.text = null;
		} else {
			this.text = text;
		}
		rebuildText();
	}
}
