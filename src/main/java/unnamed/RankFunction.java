/*
 * Scores an XmlElement as an int through rank.
 */
package unnamed;

public interface RankFunction {
    int rank(XmlElement element);
}
