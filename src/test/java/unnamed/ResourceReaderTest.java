/*
 * Reads a tab-separated resource table into one Vector per column, as the vCard screen uses it.
 * The test checks that rows stay aligned by index across the columns, and that empty or missing
 * fields are stored as null rather than skipped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void loadTableReadsTabSeparatedColumnsAsTheVCardScreenDoes() {
        Vector[] cols = new ResourceReader().loadTable("/table.txt", 3);
        assertEquals(3, cols[0].size());
        assertEquals("TEL", cols[0].elementAt(0));
        assertEquals("CELL", cols[1].elementAt(0));
        assertEquals("\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439", cols[2].elementAt(0));
        // an empty field and missing trailing columns are null, rows stay aligned
        assertNull(cols[1].elementAt(1));
        assertEquals("Nick", cols[2].elementAt(1));
        assertEquals("URL", cols[0].elementAt(2));
        assertNull(cols[2].elementAt(2));
    }
}
