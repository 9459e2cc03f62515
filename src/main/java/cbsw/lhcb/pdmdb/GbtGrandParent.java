/*
 * Base for link-chip controllers bound from XML by id, mgt, txrxBaseAddress and gbtAddress, with
 * subclasses supplying the hardware work through the abstract methods. init stores the RegisterIo
 * used for transfers; csr, used by put and get by name, is not assigned here and must be set by a
 * subclass. Chunked I2C transfers combine the abstract prepare step with a write or read. A
 * configuration file path is kept in user preferences under the id plus ".file-name" and read back
 * by readConfigurationFile.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Cbsw;
import cbsw.Csr;
import cbsw.CsrBitSet;
import cbsw.Io;
import cbsw.RegisterIo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType (XmlAccessType.NONE)
public abstract class GbtGrandParent implements Io, I2cIo
{
    @XmlAttribute(name="id")
    String id;

    @XmlAttribute(name="mgt")
    int mgt;
    
    @XmlAttribute(name="txrxBaseAddress")
    int txrxBaseAddress;

    @XmlAttribute(name="gbtAddress")
    int address;

    RegisterIo io;
    
    Preferences prefs;
    
    Csr csr;

    CsrBitSet rdBitSet;

    ArrayList<String> activeInEGroups;
    ArrayList<String> activeOutEGroups;
    ArrayList<String> activeEPorts;
    ArrayList<String> activePSClocks;
    // Both constructors start with empty active lists and the "GBT" preference node; the
    // no-argument one leaves id and addresses for JAXB to fill.
    byte[] gbtxReadBuf;
    
    public String getId()
    {
        return id;
    }
    
    public ArrayList<String> getActiveEPorts()
    {
        return activeEPorts;
    }
    
 
    JTextField cfgTF;
    
    public GbtGrandParent()
    {
        prefs = Preferences.userNodeForPackage(GbtGrandParent.class).node("GBT");
        
        activeInEGroups = new ArrayList<>();
        activeOutEGroups = new ArrayList<>();
        activeEPorts = new ArrayList<>();
        activePSClocks = new ArrayList<>();
    }
    
    public GbtGrandParent(String id, int mgt, int address, int txrxBaseAddress)
    {
        this.id = id;
        this.mgt = mgt;
        this.address = address;
        this.txrxBaseAddress = txrxBaseAddress;
        
        prefs = Preferences.userNodeForPackage(GbtGrandParent.class).node("GBT");

        activeInEGroups = new ArrayList<>();
        activeOutEGroups = new ArrayList<>();
        activeEPorts = new ArrayList<>();
        activePSClocks = new ArrayList<>();
    }

    public void init(RegisterIo io)
    {
        this.io = io;
    }

    // Replaces the prefs field only; the configuration file methods below open their own "GBT"
    // node and do not use it.
    public void setPreferencesRoot(Preferences prefs)
    {
        this.prefs = prefs;
    }
    
    public abstract JPanel makePanel();
    public abstract void reset();

    public void put(String name, String value)
    {
        csr.put(name, value);
    }

    public String get(String name)
    {
        return csr.get(name);
    }
    
    // Writes data.position() bytes, so the caller must leave the buffer unflipped with position at
    // the end of the bytes put, such as 4 after putting four bytes.
    public void i2cPutChunk(byte bus, byte i2cSlaveAddress, ByteBuffer data)
    {
        i2cPrepareMulti(bus,i2cSlaveAddress,data);
        i2cWriteMulti(bus,data.position());
    }

  
    // The prepare step takes no data here, then nBytes are read into data starting at byteOffset.
    public void i2cGetChunk(byte bus, byte i2cSlaveAddress, short nBytes, byte[] data, int byteOffset)
    {
        i2cPrepareMulti(bus,i2cSlaveAddress);
        i2cReadMulti(bus,nBytes, data, byteOffset);
    }
    
    @Override
    public abstract void i2cPrepareMulti(byte bus, byte i2cSlaveAddress, ByteBuffer data);
    
    @Override
    public abstract void i2cPrepareMulti(byte bus, byte i2cSlaveAddress);
 
    @Override
    public abstract void i2cWriteMulti(byte bus, int nBytes);
    
    @Override
    public abstract void i2cReadMulti(byte bus, short nBytes, byte[] data, int byteOffset);

    public abstract void set(String name, String value);
    
    public void chooseConfigurationFile()
    {
        Preferences prefs = Preferences.userNodeForPackage(GbtGrandParent.class).node("GBT");

        // The dialog opens in the last used directory, "." at first, and filters on the gbt
        // extension.
        File f = Cbsw.chooseFile(prefs.get("chooser.gbtx.dir", "."), new FileNameExtensionFilter("GBT config files (GBT)", "gbt"));

        // Saves the directory for the next dialog and the chosen absolute path under this
        // controller's id, then shows it in cfgTF, which a subclass must have created.
        prefs.put("chooser.gbtx.dir",f.getParent());
        prefs.put(id+".file-name",f.getAbsolutePath());
        cfgTF.setText(prefs.get(id+".file-name", "gbt.gbt"));

        readConfigurationFile();
    }

    public void readConfigurationFile()
    {
        Preferences prefs = Preferences.userNodeForPackage(GbtGrandParent.class).node("GBT"); 
        // Falls back to "gbt.gbt" when no path has been stored for this id.
        readConfigurationFile(prefs.get(id+".file-name", "gbt.gbt"));
    }
    public abstract void readConfigurationFile(String filename);

    
    public abstract String showStatus();

    abstract void load();

    public abstract void configure();

    abstract CsrBitSet readBits();

    public abstract String verify();

    public abstract void resetPhaseShifter();
    public abstract void resetEPorts();
    public abstract void softReset();
    public abstract byte[] trainEports();
    public abstract void fuse(Runnable callback);    
    public abstract void putParity(ByteBuffer b);
}
