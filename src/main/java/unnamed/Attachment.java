package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class Attachment {

	/**
	 * Вид вложения
	 */
	public final int kind;
	
	/**
	 * Имя файла вложения
	 */
	public final String name;
	
	/**
	 * MIME-тип данных
	 */
	public final String mimeType;
	
	/**
	 * Размер данных
	 */
	public final long size;
	
	/**
	 * Время вложения
	 */
	public final long timestamp;
	
	/**
	 * Данные вложения
	 */
	public final byte[] data;

	/**
	 * Конструктор класса Инициализация данных вложения
	 * 
	 * @param kind Вид вложения
	 * @param name Имя вложения
	 * @param size Размер вложения
	 * @param timestamp Время вложения
	 * @param mimeType MIME-тип данных
	 */
	public Attachment(int kind, String name, long size, long timestamp, String mimeType) {
        this.kind = kind;
        this.name = name;
        this.size = size;
        this.timestamp = timestamp;
        this.data = null;
        this.mimeType = mimeType;
	}

	/**
	 * Конструктор вложения-фотографии из данных
	 * 
	 * @param kind Вид вложения
	 * @param data Данные
	 */
	public Attachment(int kind, byte[] data) {
		this.kind = kind;
		// The photo constructor requires non-null data; its size is the array length.
		this.size = data.length;
		this.timestamp = System.currentTimeMillis();
		this.name = "Фото_" + WapTextUtils.formatDateTimeUnderscore() + ".jpg";
		this.data = data;
		this.mimeType = null;
	}

	/**
	 * Сериализация данных вложения
	 * 
	 * @param att Вложение
	 * @return bytes Байты данных
	 */
	public static byte[] serialize(Attachment att) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// The field order is the record format; a reader must use the same order: kind, name,
			// type, size, time, length, data.
			dos.writeInt(att.kind);
			// Null name and type are written as empty strings, so they cannot be told apart from
			// empty values when read.
			dos.writeUTF(att.name == null ? "" : att.name);
			dos.writeUTF(att.mimeType == null ? "" : att.mimeType);
			dos.writeLong(att.size);
			dos.writeLong(att.timestamp);

			dos.writeInt(att.data == null ? 0 : att.data.length);

			if (att.data != null) {
				dos.write(att.data);
			}

			bytes = baos.toByteArray();

		} catch (Exception e) {
		}
		return bytes;
	}
}
