package unnamed;

/**
 * The chat server's address could not be resolved.
 */
final class ResolveException extends Exception {
}
