/*
 * Splits text of the form address[/path] into a lower-cased address, the path suffix starting at
 * its slash, and the user name before '@'. Instances then compare addresses and derive the
 * provider, domain and URL from them. Static helpers read count-prefixed int, short or byte arrays
 * from application resources and return null on any failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import ru.yandex.mobile.mail.App;

public final class MailAddress {
	public boolean domainOnly;
	String path;
	String userName;
	String address;

	public MailAddress(String text) {
		int slashIndex;
		if ((slashIndex = text.indexOf('/')) < 0) {
			slashIndex = text.length();
		}

		this.path = text.substring(slashIndex);
		this.address = WapTextUtils.toLowerCaseCyrillic(text.substring(0, slashIndex));

		try {
			this.userName = this.address.substring(0, this.address.indexOf('@'));
		} catch (Exception e) {
			// With no '@', indexOf gives -1, substring throws, and userName becomes the whole
			// address.
			this.userName = this.address;
		}

		try {
			// domainOnly is set only for text without '@' that passes the domain check; an exception
			// leaves it false.
			this.domainOnly = this.address.indexOf('@') >= 0 ? false : WapTextUtils.isValidDomain(this.address);
		} catch (Exception e) {
		}
	}

	public final boolean equalsAddress(MailAddress other, boolean caseSensitive) {
		if (other == null) {
			return false;
		} else if (!this.address.equals(other.address)) {
			return false;
		} else {
			// When caseSensitive is true the paths must match too; otherwise only the addresses
			// are compared.
			return !caseSensitive ? true : this.path.equals(other.path);
		}
	}

	public final String getProvider() {
		try {
			int start = this.address.indexOf('@') + 1;
			int dotIndex = this.address.indexOf('.', start);
			return this.address.substring(start, dotIndex);
		} catch (Exception e) {
			return "-";
		}
	}

	public final String getDomain() {
		try {
			// With no '@', start is 0 and the whole address is returned. "?" covers a null address
			// left by the no-arg constructor.
			return this.address.substring(this.address.indexOf('@') + 1);
		} catch (Exception e) {
			return "?";
		}
	}

	public final String getUrl() {
		return this.path.length() == 0 ? this.address : new StringBuffer().append(this.address).append(this.path).toString();
	}

	public final boolean isLastMail() {
		try {
			return this.address.startsWith("lastmail");
		} catch (Exception e) {
			// Also reached when address is null, as after the no-arg constructor.
			return false;
		}
	}

	public MailAddress() {
	}

	public static int[] readIntArray(String name) {
		int[] values;
		try {
			InputStream input = App.instance.getClass().getResourceAsStream(name);
			DataInputStream stream = new DataInputStream(input);
			// A missing resource, a negative count or a truncated stream all throw, so the result
			// is null.
			int count = stream.readInt();
			values = new int[count];
			for(int i = 0; i < count; ++i) {
				values[i] = stream.readInt();
			}
		} catch (Exception e) {
			values = null;
		}

		return values;
	}

	public static short[] readShortArray(String name) {
		DataInputStream stream = null;

		short[] values;
		try {
			InputStream input = App.instance.getClass().getResourceAsStream(name);
			int count = (stream = new DataInputStream(input)).readInt();
			values = new short[count];
			for(int i = 0; i < count; ++i) {
				// Values are read as big-endian shorts after the int count. Unlike the int
				// version, this one closes the stream in every case.
				values[i] = stream.readShort();
			}
		} catch (Exception e) {
			values = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}

		}

		return values;
	}

	public static byte[] readByteArray(String name) {
		byte[] values;
		try {
			InputStream input = App.instance.getClass().getResourceAsStream(name);
			DataInputStream stream = new DataInputStream(input);
			int count = stream.readInt();
			values = new byte[count];
			// readFully, as a single read call may fill fewer than count bytes.
			stream.readFully(values, 0, count);
		} catch (Exception e) {
			values = null;
		}

		return values;
	}
}
