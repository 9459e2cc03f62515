/*
 * Runs Inventory.main on two small flat OpenDocument files written by fods. One is a PDMDB table
 * whose dtm0 to dtm2 columns name DTM serials; the other is a DTM table. main copies each PDMDB
 * row's location into the DTM rows with those serials and writes the result as a new dtm-*.fods
 * file in the same directory. The tests reopen that file with Inventory, index it by serialNumber
 * and read locations through identify and getFieldValue. A missing input file must raise an
 * exception that names it.
 */
package cbsw.lhcb.pdmdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Inventory's command line on small flat OpenDocument spreadsheets. */
class InventoryTest {

    /** A .fods file with one table: rows of cells, "" for an empty cell, "*2" for two repeated empty cells, "<p/>" for an empty paragraph. */
    static Path fods( Path dir, String name, String[]... rows ) throws Exception {
        // The office, table and text namespaces are declared so that the prefixed element names
        // below resolve.
        StringBuilder sb = new StringBuilder( "<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
                + "<office:body><office:spreadsheet><table:table table:name=\"" + name + "\">" );
        for( String[] row : rows ) {
            sb.append( "<table:table-row>" );
            for( String cell : row )
                sb.append( cell.equals( "<p/>" ) ? "<table:table-cell><text:p/></table:table-cell>" : cell.startsWith( "*" ) ? "<table:table-cell table:number-columns-repeated=\"" + cell.substring( 1 ) + "\"/>"
                           : cell.isEmpty() ? "<table:table-cell/>" : "<table:table-cell><text:p>" + cell + "</text:p></table:table-cell>" );
            sb.append( "</table:table-row>" );
        }
        // The name is lower-cased, so table "DTM" is written as dtm.fods, which has no hyphen and
        // is not matched by the dtm-.*\.fods filter used for the output.
        Path p = dir.resolve( name.toLowerCase() + ".fods" );
        Files.writeString( p, sb.append( "</table:table></office:spreadsheet></office:body></office:document>" ) );
        return p;
    }

    @Test
    void dtmLocationsMoveIntoTheDtmInventory( @TempDir Path dir ) throws Exception {
        // The PDMDB at R2-A holds D11 and D12 and leaves its third DTM slot empty.
        Path pdmdbs = fods( dir, "PDMDB", new String[] { "serialNumber", "location", "tcm", "dtm0", "dtm1", "dtm2" },
                            new String[] { "P001", "R2-A", "TCM7", "D11", "D12", "" } );
        // Row d11 is in lower case and has its note and location only as repeated empty cells; D13
        // is listed in no PDMDB row.
        Path dtms = fods( dir, "DTM", new String[] { "serialNumber", "note", "location" },
                          new String[] { "d11", "*2" }, new String[] { "D12", "spare", "shelf" }, new String[] { "D13", "", "shelf" } );
        Inventory.main( new String[] { pdmdbs.toString(), "PDMDB", dtms.toString(), "DTM" } );

        // the updated inventory is written as a time-stamped copy beside the original
        File[] out = dir.toFile().listFiles( ( d, n ) -> n.matches( "dtm-.*\\.fods" ) );
        // Exactly one updated copy is expected, so a run that wrote none or several fails here.
        assertEquals( 1, out.length );
        Inventory updated = new Inventory( out[0].getPath(), "DTM" );
        updated.doIndex( "serialNumber", "id" );
        // D11 finds the lower-case row d11, and its location is filled although the input held it
        // only as a repeated empty cell.
        assertEquals( "R2-A", updated.getFieldValue( updated.identify( "D11" ).getElementsByTagName( "table:table-cell" ), "location" ) );
        assertEquals( "R2-A", updated.getFieldValue( updated.identify( "D12" ).getElementsByTagName( "table:table-cell" ), "location" ) );
        // D13 keeps its own location because no PDMDB names it.
        assertEquals( "shelf", updated.getFieldValue( updated.identify( "D13" ).getElementsByTagName( "table:table-cell" ), "location" ) );
    }

    @Test
    void serialsMatchInAnyCaseAndEmptyParagraphsReadAsEmpty( @TempDir Path dir ) throws Exception {
        Path pdmdbs = fods( dir, "PDMDB", new String[] { "serialNumber", "location", "tcm", "dtm0", "dtm1", "dtm2" },
                            new String[] { "P001", "R2-A", "TCM7", "d12", "D99", "<p/>" } );
        // The DTM table's second row has an empty-paragraph serial and empty note and location.
        Path dtms = fods( dir, "DTM", new String[] { "serialNumber", "note", "location" },
                          new String[] { "D12", "spare", "shelf" }, new String[] { "<p/>", "", "" } );
        Inventory.main( new String[] { pdmdbs.toString(), "PDMDB", dtms.toString(), "DTM" } );

        // d12 is moved, D99 is in no row of the DTM inventory and is passed over
        File[] out = dir.toFile().listFiles( ( d, n ) -> n.matches( "dtm-.*\\.fods" ) );
        Inventory updated = new Inventory( out[0].getPath(), "DTM" );
        updated.doIndex( "serialNumber", "id" );
        assertEquals( "R2-A", updated.getFieldValue( updated.identify( "D12" ).getElementsByTagName( "table:table-cell" ), "location" ) );
    }

    @Test
    void missingFileIsReported( @TempDir Path dir ) {
        // Only the first file is missing; the message must contain its name.
        RuntimeException e = assertThrows( RuntimeException.class,
                () -> Inventory.main( new String[] { dir.resolve( "none.fods" ).toString(), "PDMDB", "x.fods", "TCM" } ) );
        assertTrue( e.getMessage().contains( "none.fods" ) );
    }
}
