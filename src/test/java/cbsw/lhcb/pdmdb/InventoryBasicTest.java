/*
 * Runs InventoryBasic.identify on a one-record XML file. A serial that does not match the pattern
 * is refused with a RuntimeException. A known serial selects its element, so getFieldValue reads
 * its fields. An unknown serial adds a new pdmdb element.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryBasicTest {
    @TempDir
    Path dir;

    @Test
    void identifyRefusesABadKeyFindsAKnownOneAndCreatesANewOne() throws Exception {
        Path file = Files.writeString(dir.resolve("inventory.xml"),
                "<inventory><pdmdb serial=\"PDMDB-0001\" status=\"untested\"/></inventory>");
        InventoryBasic inventory = new InventoryBasic(file.toString(), "PDMDB");
        inventory.doIndex("serial", null);
        String pattern = "PDMDB-\\d{4}";

        assertThrows(RuntimeException.class, () -> inventory.identify("0001", pattern, null, "serial"));
        inventory.identify("PDMDB-0001", pattern, null, "serial");
        assertEquals("untested", inventory.getFieldValue("status"));

        // PDMDB-0002 is not in the file, so a second element is added and becomes the one
        // updateField writes to; switching back and forth shows the value stays with it.
        inventory.identify("PDMDB-0002", pattern, null, "serial");
        inventory.updateField("status", "tested");
        inventory.identify("PDMDB-0001", pattern, null, "serial");
        inventory.identify("PDMDB-0002", pattern, null, "serial");
        assertEquals("tested", inventory.getFieldValue("status"));
        assertEquals(2, inventory.inventoryElement.getElementsByTagName("pdmdb").getLength());
    }
}
