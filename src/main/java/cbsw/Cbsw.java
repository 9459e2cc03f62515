/*
 * Static helpers shared by the rest of the program. They load JAXB-bound configuration from a
 * local or downloaded XML file, call static methods by name with '|'-separated string arguments,
 * show file and print dialogs, and parse XML into a DOM. They also write time-stamped copies of a
 * DOM, either unchanged or through an XSLT stylesheet, and run an external command. The methods
 * keep no state and can be called in any order. Failures are handled differently per method: some
 * print and carry on, unmarshal can end the process, and the DOM writers and loader wrap every
 * exception in a RuntimeException.
 */
package cbsw;

import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.DefaultValidationEventHandler;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Cbsw {

    /**
     * Treats source as a URL whose last path segment names a file in the working directory. For
     * example, a source ending in /cfg/csr.xml reads csr.xml if it is readable, otherwise
     * downloads www-csr.xml and parses that. contextPath lists the JAXB-bound classes the root
     * element may map to. Returns null when an I/O step fails, including a malformed URL.
     */
    public static Object unmarshal( String source, Class... contextPath )
    {
        Object root = null;
        try {
            URL url = new URL( source );
            String[] parts = url.getPath().split( "/" );
            String filename = parts[parts.length - 1];
            File input = new File( filename );

            // A readable local copy is used without checking the URL, so it shadows whatever the
            // URL now serves.
            if( ! input.canRead() ) {
                // Download file
                try( InputStream in = url.openStream() ) {
                    // REPLACE_EXISTING overwrites an earlier download, so each run without a local
                    // file fetches again.
                    Files.copy( in,
                                Paths.get( "www-" + filename ),
                                StandardCopyOption.REPLACE_EXISTING );
                }

                input = new File( "www-" + filename );
            }

            Unmarshaller unmarshaller = JAXBContext.newInstance( contextPath ).createUnmarshaller();
            // With DefaultValidationEventHandler, the first error or fatal error stops
            // unmarshalling with an exception; warnings are let through.
            unmarshaller.setEventHandler( new DefaultValidationEventHandler() );
            System.out.println( "Unmarshalling configuration from " + input.getAbsolutePath() );
            // Parse without resolving external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
            root = unmarshaller.unmarshal( inputFactory.createXMLStreamReader( new StreamSource( input ) ) );

        } catch( JAXBException | XMLStreamException e ) {
            // A parse or binding failure ends the whole process with exit status 0, not just this
            // call.
            e.printStackTrace();
            System.exit( 0 );
        } catch( IOException e ) {
            // Only I/O failures reach here, and root is still null, so callers must check the
            // result.
            System.err.println( "Cbsw.unmarshal() Warning: " + e.getMessage() );
        }
        return root;
    }

    /**
     * Calls a public method of targetClass chosen by splitting data on '|': one field names a
     * no-argument method, and two or three fields name a method taking one or two Strings. For
     * example, "load|a.xml" calls load("a.xml"). Target methods must be static, since the Class
     * object itself is passed as the receiver.
     */
    public static void exec( Class<?> targetClass, String data )
    {
        System.out.println( "Cbsw.exec() [" + data + "]" );
        // split drops trailing empty fields, so "load|" counts as one field and looks up load()
        // with no arguments. Four or more fields call nothing.
        String[] param = data.split( "\\|" );
        try {
            if( param.length == 1 ) {
                Method method = targetClass.getMethod( param[0] );
                method.invoke( targetClass );
            } else if( param.length == 2 ) {
                Method method = targetClass.getMethod( param[0], String.class );
                method.invoke( targetClass, param[1] );
            } else if( param.length == 3 ) {
                Method method = targetClass.getMethod( param[0], String.class, String.class );
                method.invoke( targetClass, param[1], param[2] );
            }
        } catch( Exception e ) {
            // Every lookup or invocation failure, including an exception thrown by the target, is
            // only printed to standard output.
            System.out.println( "Cbsw.exec(): " + e.toString()
                                + " for " + targetClass.toString() + "[" + data + "]" );
        }
    }

    /**
     * Returns the file picked in a modal open dialog that starts at currentDirectoryPath and shows
     * what filefilter accepts. Returns null if the user cancels or closes the dialog.
     */
    public static File chooseFile( String currentDirectoryPath, FileFilter filefilter )
    {
        JFileChooser chooser = new JFileChooser( currentDirectoryPath );
        chooser.setFileFilter( filefilter );

        if( chooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ) {
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * Shows the print dialog preset to A4 portrait, with title as the job name, then prints
     * document using the user's choices. Returns true only when the user picked a chromaticity
     * other than colour. A cancelled dialog, or one that leaves no chromaticity entry, returns
     * false.
     */
    public static boolean print( String title, Printable document )
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        PrintRequestAttributeSet pageSetup = new HashPrintRequestAttributeSet();
        pageSetup.add( MediaSizeName.ISO_A4 );
        pageSetup.add( OrientationRequested.PORTRAIT );
        pageSetup.add( new JobName( title, null ) );
        Chromaticity chromaticity = Chromaticity.COLOR;

        // printDialog writes the user's choices back into pageSetup, which is why chromaticity is
        // read from it afterwards.
        if( job.printDialog( pageSetup ) ) {
            try {
                Chromaticity selected = (Chromaticity)pageSetup.get( Chromaticity.class );
                if( selected != null )
                    chromaticity = selected;
                job.setPrintable( document );
                job.print( pageSetup );
            } catch( PrinterException e ) {
                System.err.println( "Cbsw.print() " + e );
            }
        }
        return ! chromaticity.equals( Chromaticity.COLOR );
    }

    /**
     * Writes document, unchanged, into a time-stamped file beside filepath, and only when filepath
     * already names an existing regular file. A null document or a missing file writes nothing.
     */
    public static void writeDocumentBackup( Document document, String filepath )
    {
        if( null == document ) return;

        Path path = Path.of( filepath ).toAbsolutePath();

        if( ! path.toFile().isFile() ) {
            return;
        }
        Transformer transformer;
        Path parentPath = path.getParent();
        Path pathName = path.getFileName();
        Path backupPath;

        try {

            // Backup
            transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource( document );
            // Pattern letter A is milli-of-day, so the stamp is the date, a hyphen, then
            // milliseconds since midnight. Two calls in the same millisecond produce the same
            // name, and the second overwrites the first.
            String timeStamp = LocalDateTime.now().format( DateTimeFormatter.ofPattern( "yyyyMMdd-A" ) );
            // The regex replaces every dot, so config.xml becomes config-<stamp>.xml and a.b.xml
            // gets the stamp twice. A name with no dot is left unchanged, so the output goes to
            // filepath itself.
            backupPath = parentPath.resolve( pathName.toString()
                                                .replaceAll( "\\.", "-" + timeStamp + "." ) );
            transformer.transform( source, new StreamResult( backupPath.toFile() ) );

        } catch( Exception e ) {
            // Every failure surfaces as an unchecked exception whose message starts with the
            // method name and a '|'.
            throw new RuntimeException( "Cbsw.writeDocumentBackup()|" + e );
        }
    }

    /**
     * Applies the XSLT at stylesheetPath to document and writes the result beside filepath,
     * stamped as in writeDocumentBackup. Unlike that method, it does not require filepath to
     * exist.
     */
    public static void transformDocument( Document document, String filepath, String stylesheetPath )
    {
        if( null == document ) return;

        Path path = Path.of( filepath ).toAbsolutePath();
        Path parentPath = path.getParent();
        Path pathName = path.getFileName();
        try {

            // Transform into a time-stamped copy
            Transformer transformer;

            // The stylesheet is compiled on every call; a missing or invalid one fails here and is
            // rethrown below.
            transformer = TransformerFactory.newInstance()
                                            .newTransformer( new StreamSource( new File( stylesheetPath ) ) );

            DOMSource source;

            source = new DOMSource( document );

            String timeStamp = LocalDateTime.now().format( DateTimeFormatter.ofPattern( "yyyyMMdd-A" ) );
            Path copyPath = parentPath.resolve( pathName.toString()
                                                     .replaceAll( "\\.", "-" + timeStamp + "." ) );

            transformer.transform( source, new StreamResult( copyPath.toFile() ) );

        } catch( Exception e ) {
            throw new RuntimeException( "Cbsw.transformDocument()|" + e );
        }
    }

    /**
     * Parses the file at filepath into a DOM. Any failure, including a missing file or a parser
     * that rejects these features, is rethrown as a RuntimeException rather than returning null.
     */
    public static Document loadDocument( String filepath )
    {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            DocumentBuilder documentBuilder;

            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            return documentBuilder.parse( new File( filepath ) );
        } catch( Exception e ) {
            throw new RuntimeException( "Cbsw.loadDocument()|" + e );
        }
    }

    /**
     * Runs args without a shell, so args[0] is the program and each further element is one
     * argument, with no quoting or globbing. Blocks until the command exits. Its exit status is
     * ignored, and failures to start or wait are only printed.
     */
    public static void system( String [] args ) {
        try {
            // The command's output is discarded, so it cannot fill the pipe and block the command.
            Process p = new ProcessBuilder( args ).redirectOutput( ProcessBuilder.Redirect.DISCARD )
                                                  .redirectError( ProcessBuilder.Redirect.DISCARD ).start();
            p.waitFor();
        } catch( Exception ex ) {
            System.err.println( "cbsw.Cbsw.system(): " + ex );
            ex.printStackTrace();
        }
    }
}
