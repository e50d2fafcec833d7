package unnamed;

/**
 * Handler registered for stanzas of type "error". It claims none of them, so an error still
 * reaches the handler of the request it answers.
 */
public final class ErrorHandler implements RankFunction {
    public final int rank(XmlElement element) {
        // 0 leaves the stanza to the other handlers.
        return 0;
    }
}
