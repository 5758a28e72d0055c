import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the title's jobs: help paging, the text wrappers, the text tables, the sound store. */
public class TitleRulesTest {

    @Test
    public void helpPaging() throws Exception {
        TitleJobsTest.toMenu(0);
        TitleScreen t = TitleJobsTest.t;
        GameRun.press(GameRun.D, 3);
        GameRun.press(GameRun.FIRE);
        assertTrue(TitleJobsTest.waitState(4));
        // the help table has a row more than there are topics; pages are numbered over the topics
        assertEquals(GameText.helpTitles.length + 1, t.helpContent.length);
        // Pages per topic: Controls starts at page 0 and has two, Battle starts at 2, Items at 3,
        // for 4 pages in all.
        assertArrayEquals(new int[] {0, 2, 3, 0}, t.helpTopicPageStart);
        int[][] steps = { // key, then the topic and the first line shown
            {GameRun.U, 2, 0}, {GameRun.FIRE, 0, 0}, {GameRun.LEFT_SOFT, 0, 5}, {GameRun.D, 1, 0},
            {GameRun.U, 0, 5}, {GameRun.U, 0, 0}};
        for (int i = 0; i < steps.length; i++) {
            GameRun.press(steps[i][0]);
            assertEquals("step " + i, steps[i][1] * 100 + steps[i][2], TitleJobsTest.field("helpTopic") * 100 + t.helpPageMax);
        }
    }

    /**
     * Set by join and read right after it; join resets it on every call.
     */
    static int cuts; // line ends inside a word

    /** The lines from the given one on, each checked to fit 120 px, joined. */
    static String join(String[] lines, int from) {
        StringBuffer b = new StringBuffer();
        cuts = 0;
        for (int i = from; i < lines.length; i++) {
            assertTrue(lines[i], GameCanvas2.font.stringWidth(lines[i]) <= 120);
            // A cut is a join where the previous line does not end in a space and this line does
            // not start with one, i.e. a break inside a word.
            if (i > from && !lines[i].startsWith(" ") && b.charAt(b.length() - 1) != ' ') {
                cuts++;
            }
            b.append(lines[i]);
        }
        return b.toString();
    }

    @Test
    public void textWrappers() throws Exception {
        GameCanvas2 c = GameRun.start();
        String en = "The hero walks out of the small town and looks at the long road under the red sky";
        String cn = "\u5f88\u4e45\u4ee5\u524d\u4e00\u6761\u5de8\u9f99\u5728\u6c99\u6f20\u4e0b\u6c89\u7761\u4e0d\u66fe\u9192\u6765"
                + "\u76f4\u5230\u4e00\u4e2a\u5c11\u5973\u6765\u5230\u6c99\u6f20";
        String in8 = "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000";
        // English: word wrap (lines end at spaces); '|' breaks the line and is dropped
        String[][] w = c.wrapDialog(new String[][] {{en}, {"Go on|" + en}}, 120);
        // English lines gain a leading space. Joining them must give back the text exactly, with
        // no word cut.
        assertEquals(" " + en, join(w[0], 0));
        assertTrue(w[0].length > 2 && cuts == 0);
        // The '|' forces a break and is dropped, so " Go on" stands alone as the first line.
        assertEquals(" Go on", w[1][0]);
        assertEquals(" Go on" + en, join(w[1], 0));
        // Chinese: character wrap (an English text is cut inside words), indented 8 ideographic spaces
        w = c.wrapDialogIndented(new String[][] {{cn}, {en}, {"\u4f60\u597d|" + cn}}, 120);
        assertEquals(in8 + cn, join(w[0], 0));
        assertTrue(w[0].length > 2);
        // An English text given to the character wrapper is split inside words, hence cuts > 0.
        assertEquals(in8 + en, join(w[1], 0));
        assertTrue(cuts > 0);
        assertEquals(in8 + "\u4f60\u597d", w[2][0]);
        assertEquals(in8 + "\u4f60\u597d" + cn, join(w[2], 0));
        // dialogs: row 0 (the header) and each speaker code stay in column 0, the text follows from column 1
        w = c.wrapRowsWith(new String[][] {{"S"}, {"G", en}}, 120);
        assertArrayEquals(new String[] {"S"}, w[0]);
        assertEquals("G", w[1][0]);
        // Only the text column is joined (from 1); wrapRowsWith indents with two ideographic
        // spaces, wrapRows with eight.
        assertEquals("\u3000\u3000" + en, join(w[1], 1));
        w = c.wrapRows(new String[][] {{"R"}, {"A", cn}});
        assertArrayEquals(new String[] {"R"}, w[0]);
        assertEquals("A", w[1][0]);
        assertEquals(in8 + cn, join(w[1], 1));
    }

    @Test
    public void readTextTable() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {2, 1, 2}); // set 1: two tables; table 0: one row of two cells
        o.writeUTF("G");
        o.writeUTF("\u4f60\u597d");
        o.write(new byte[] {0, 1, 1, 1}); // table 1 has no rows; set 2: one table, one row, one cell
        o.writeUTF("x");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        String[][][] set = MapScene.readTextTable(in);
        assertEquals(2, set.length);
        assertArrayEquals(new String[] {"G", "\u4f60\u597d"}, set[0][0]);
        assertEquals(0, set[1].length);
        assertEquals("x", MapScene.readTextTable(in)[0][0][0]); // one call reads one set
        // The end of the stream yields null rather than an exception.
        assertNull(MapScene.readTextTable(in)); // past the end
    }

    @Test
    public void soundStore() throws Exception {
        GameAppBase app = GameRun.start().app;
        String name = "DIGIRED_EVA_LIMIT";
        // Saves and reads back 1, then 0. The loop ends when the short counts down to -1.
        for (short v = 1; v >= 0; v--) {
            GameAppBase.saveLimit(v);
            assertEquals(v, app.loadLimit());
        }
        // no store, an empty store, a record too short: loadLimit keeps the limit it has and stores it
        for (int k = 0; k < 3; k++) {
            // deleteRecordStore needs the store to exist: saveLimit creates it first, and each
            // loadLimit below stores it again.
            RecordStore.deleteRecordStore(name);
            if (k > 0) {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                if (k == 2) {
                    // One byte is shorter than the two-byte record.
                    rs.addRecord(new byte[1], 0, 1);
                }
                rs.closeRecordStore();
            }
            app.limit = 1;
            assertEquals("case " + k, 1, app.loadLimit());
            // The store now holds 1 from the call above, so a limit of 0 in memory must still read
            // back as 1.
            app.limit = 0;
            assertEquals("case " + k, 1, app.loadLimit());
        }
    }
}
