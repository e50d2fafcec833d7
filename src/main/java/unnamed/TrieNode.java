package unnamed;

import java.util.Vector;

/**
 * Character tree node; the child for a character sits at that character's position in key.
 */
final class TrieNode {
    public int index = -1;
    public String key;
    public Vector children;

    public TrieNode() {
        this.children = new Vector();
        this.key = "";
    }

    public final TrieNode getChild(char ch) {
        int idx = this.key.indexOf(ch);
        if (idx == -1) {
            return null;
        }
        return (TrieNode) this.children.elementAt(idx);
    }
}
