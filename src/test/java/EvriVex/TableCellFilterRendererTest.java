/*
 * Checks that TableCellFilterRenderer escapes markup in a cell value, colours the keyword match,
 * and shows the raw value once the keyword is cleared.
 */
package EvriVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class TableCellFilterRendererTest {
    @Test
    void highlightsTheKeywordAndShowsCellMarkupAsText() {
        TableCellFilterRenderer renderer = new TableCellFilterRenderer();
        renderer.setKeyword("cpu");
        // Keyword cpu colours CPU, so matching ignores case; the escaped text around the match
        // stays in its own font span.
        renderer.getTableCellRendererComponent(new JTable(), "<b>Fan & CPU</b>", false, false, 0, 0);
        String html = renderer.getText();
        assertTrue(html.contains("&lt;b&gt;Fan &amp; </font>"), html);
        assertTrue(html.contains("<font color = #D94C4C>CPU</font>"), html);
        assertTrue(html.contains("&lt;/b&gt;</font></html>"), html);

        renderer.clearKeyword();
        renderer.getTableCellRendererComponent(new JTable(), "<b>Fan & CPU</b>", false, false, 0, 0);
        assertEquals("<b>Fan & CPU</b>", renderer.getText());
    }
}
