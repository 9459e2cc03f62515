package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.RegisterDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** CBSW LpGbt class: provides access to the register map of an LpGBT chip. */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "lpgbt")
class LpGbt {
  /**
   * Filled by setCsrSize when the static block unmarshals the XML; read() and write() size their
   * byte arrays from it.
   */
  public static int csrSize; //!< Size of the LpGBT CSR [bytes].
  public static ArrayList<RegisterDescriptor> descriptors; //!< List of register descriptors.
  public static ArrayList<String> fsmStates; //!< List of FSM state names, indexed by id.
  /**
   * Built once in the static block from descriptors. When two descriptors share a name, the later
   * one replaces the earlier.
   */
  public static HashMap<String, RegisterDescriptor> map; //!< Register map, indexed by name.

  static {
    // Unmarshal from XML
    Cbsw.unmarshal("http://config.example/lhcb/PDMDB/xml/lpgbt.xml", LpGbt.class);

    // Populate map
    map = new HashMap<String, RegisterDescriptor>();
    // Runs after unmarshalling, because descriptors is only set by the setDescriptors callback
    // during Cbsw.unmarshal.
    for (RegisterDescriptor descriptor : descriptors)
      map.put(descriptor.getName(), descriptor);
  }

  /** Set the CSR size (JAXB callback).
    * @param csrSize CSR size [bytes].
    */
  @XmlAttribute
  public void setCsrSize(int csrSize) {
    // This instance setter writes a static field, so the values JAXB unmarshals become visible to
    // all the static methods.
    this.csrSize = csrSize;
  }

  /** Set the list of register descriptors (JAXB callback).
    * @param descriptors List of register descriptors.
    */
  @XmlElement(name = "register")
  public void setDescriptors(ArrayList<RegisterDescriptor> descriptors) {
    this.descriptors = descriptors;
  }

  /** Get the list of register descriptors.
    * @return Returns the list of register descriptors.
    */
  public ArrayList<RegisterDescriptor> getDescriptors() {
    return descriptors;
  }

  /** Set the list of FSM state names (JAXB callback).
    * @param fsmStates List of FSM state names, indexed by id.
    */
  @XmlElement(name = "fsmState")
  public void setFsmStates(ArrayList<String> fsmStates) {
    this.fsmStates = fsmStates;
  }

  /** Get the list of FSM state names.
    * @return Returns the list of FSM state names, indexed by id.
    */
  public ArrayList<String> getFsmStates() {
    return this.fsmStates;
  }

  /** Constructor.
    */
  public LpGbt() {
  }

  /** Output debug information to System.out for a given CSR.
    * @param csr Register values.
    */
  public static void decode(BitSet csr) {
    // A null CSR prints nothing.
    if (csr == null)
      return;

    // Print register values
    for (RegisterDescriptor descriptor : descriptors)
      System.out.println(descriptor.getName() + ": " + descriptor.get(csr));
  }

  /** Read CSR from an ASCII file.
    * @param fileName File name.
    * @return Returns register values [bytes].
    */
  public static BitSet read(String fileName) {
    // Allocate array
    int index = 0;
    // A file with fewer values than csrSize leaves the remaining bytes zero.
    byte [] array = new byte [csrSize];

    // Read ASCII file
    try (Scanner scanner = new Scanner(new File(fileName))) {
      while (scanner.hasNext())
        array[index++] = (byte)scanner.nextInt(16);
    }
    catch(IOException e) {
      System.out.println("LpGbt.read(): " + e.toString());
      // On failure an empty BitSet is returned, not null, so callers see all registers as zero.
      return new BitSet();
    }

    // BitSet.valueOf is little-endian: CSR bit n is bit n%8 of byte n/8.
    return BitSet.valueOf(array);
  }

  /** Write CSR to an ASCII file.
    * @param csr Register values [bytes].
    */
  public static void write(BitSet csr) {
    // Truncate
    byte [] array = Arrays.copyOfRange(csr.toByteArray(), 0, csrSize);

    // Display file dialogue
    JFileChooser chooser = new JFileChooser();
    // toByteArray drops trailing zero bytes. copyOfRange pads them back with zeros, so the file
    // always has csrSize lines.
    chooser.setFileFilter(new FileNameExtensionFilter("LPGBT configuration (GBT)", "gbt"));

    // Produce ASCII file
    if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      try {
        Formatter fo = new Formatter(chooser.getSelectedFile());
        // One byte per line as two-digit hex, the format read() parses. A negative byte prints
        // unsigned, e.g. -1 as "ff".
        for (byte i : array)
          fo.format("%02x\n", i);
        fo.close();
      }
      catch(IOException e) {
        System.err.println("LpGbt.write(): " + e.toString());
      }
    }
  }

  /** Get the descriptor of a given register.
    * @param name Register name.
    * @return Returns the corresponding register descriptor.
    */
  public static RegisterDescriptor get(String name) {
    // Returns null for an unknown register name.
    return map.get(name);
  }
}
