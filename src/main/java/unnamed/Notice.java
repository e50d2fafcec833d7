/*
 * One keyed status notice, which ChatContact keeps sorted by position and priority.
 */
package unnamed;

final class Notice {
    int position;
    int priority;
    String key;
    String text;
}
