package unnamed;

/**
 * One part of a mail as the server lists it: an attachment or an inline image. A part made from a
 * url is a remote image; the other parts are known by their attach id.
 */
public class MimePart {

    /** Attach id as the server gives it; null for a remote image */
    public String id;

    /** File name */
    public String name;

    public String contentType;

    /** Content-ID that the html body refers to as "cid:" */
    public String contentId;

    /** Address of a remote image; null for a part of the mail */
    public String url;

    /** Size in bytes, as the server reports it */
    public int size;

    /** Local copy of the part; nothing sets it yet, so every part counts as not saved */
    public String localFile;

    /** Set when a chunk of this part did not come within the time limit */
    public boolean timedOut;

    public MimePart(String url) {
        // Only url is set, so id stays null, which marks a remote image.
        this.url = url;
    }

    public MimePart(String id, String name, String contentType, String contentId, int size) {
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.contentId = contentId;
        this.size = size;
    }

    /**
     * True when the MIME type is of the given major type, for example "image/png" for "image".
     */
    public static boolean isType(String mime, String major) {
        // Compared in lower case with a slash appended. "Image/PNG" matches "image" but
        // "imagex/png" does not, and a null mime gives false. The major type must be given in
        // lower case.
        return mime != null && mime.toLowerCase().startsWith(major + "/");
    }
}
