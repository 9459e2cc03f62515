/*
 * Controls one DTM board through an SCA device. JAXB fills in its id, I2C bus, clocks, GBTX
 * controls and FPGA programming control from XML. init() attaches the SCA to every part and makes
 * this object the Io of the FPGA CSR; put and get then go over the SCA I2C bus. makePanel() builds
 * the Swing panel, and set() writes values to CSR registers whose names match a regex. configure()
 * holds every GBTX in reset, then resets and configures each one in turn.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.Io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * DTM control: GBTX configuration and FPGA CSR access over an I2C bus of
 * the SCA.
 * 
 * Unmarshalling (JAXB) is used to initialise these descriptors - when the
 * configuration file (*.xml) is loaded.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DtmControl implements Io {
    /**
     * Set only by init(). Until then put, get and the panel actions that reach the CSR have no
     * device.
     */
    ScaDepp sca; // the SCA device
    @XmlAttribute(name = "id")
    int dtm;
    @XmlAttribute(name = "i2cBus")
    int i2cBus; // I2C bus within SCA
    // clocks
    @XmlAttribute
    int fpgaClock;

    @XmlAttribute
    int gbtxClock;

    @XmlElement(name = "tap")
    XilS7Control xilS7;
    @XmlElement(name = "gbtx")
    public List<GbtxControl> gbtxList; // controls for the GBTX list
    @XmlElement(name = "fpgaI2cSlaveAddress")
    int fpgaI2cSlaveAddress;

    // widgets
    JTextField csrOffsetTF, readValueTF, writeValueTF;
    private JComboBox<String> regNameCB;
    private JTextField regValueTF;

    /**
     * Runs in every construction, including JAXB's. The layout location comes from a preference,
     * with a built-in default.
     */
    Csr fpgaCsr = Csr.unmarshal(Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp")
            .get("dtm-fpga-csr-xml", "http://xml-server.example/lhcb/PDMDB/xml/dtm-fpga-csr.xml"));

    public int getGbtxClock() {
        return gbtxClock;
    }

    public int getFpgaClock() {
        return fpgaClock;
    }

    public XilS7Control getXilS7() {
        return xilS7;
    }

    public JPanel makePanel() {
        JPanel jp = new JPanel();
        jp.setName("DTM." + dtm);
        jp.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        JButton jb = new JButton("Hold all reset");
        jb.addActionListener(e -> holdAllReset());
        jb.setActionCommand("holdReset");
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        jp.add(jb, gbc);
        // GBTX panels alternate between width 2 and the rest of the row
        boolean secondColumn = true;
        // Panels alternate widths: the first takes width 2, the second fills the rest of the row,
        // the third starts a new row at width 2, and so on.
        for(GbtxControl g : gbtxList.toArray(new GbtxControl[0])) {
            gbc.gridwidth = secondColumn ? 2 : GridBagConstraints.REMAINDER;
            jp.add(g.makePanel(), gbc);
            secondColumn = !secondColumn;
        }
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        jp.add(xilS7.makePanel(), gbc);

        gbc.gridwidth = 1;
        jp.add(new JLabel("FPGA CSR"), gbc);
        jb = new JButton("Decode");
        // fpgaCsr reaches hardware through this object only after init() has attached it.
        jb.addActionListener(e -> {
            fpgaCsr.cache();
            fpgaCsr.getCsrBits().decode();
        });
        gbc.gridwidth = 1;
        jp.add(jb, gbc);
        jb = new JButton("Set");
        // The combo box and text field are read at click time, so their assignment further down is
        // already done before any click.
        jb.addActionListener(e -> set((String) regNameCB.getSelectedItem(), regValueTF.getText()));
        gbc.gridwidth = 1;

        jp.add(jb, gbc);
        regNameCB = new JComboBox<>();
        // Entries are regexes, so '.' matches any character. Because the box is editable, a
        // pattern such as "sw.pattern.*" can be typed to select several registers.
        regNameCB.setEditable(true);
        regNameCB.addItem("sw.pattern.enable");
        regNameCB.addItem("sw.pattern.1");
        regNameCB.addItem("sw.pattern.2");
        regNameCB.addItem("sw.eclock.phase");
        regNameCB.addItem("sw.eclock.reset");
        regNameCB.addItem("sw.testpulse.delay");

        regNameCB.addItem("as.sync-reset");
        gbc.gridwidth = 1;
        jp.add(regNameCB, gbc);
        regValueTF = new JTextField("0");
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        jp.add(regValueTF, gbc);
        return jp;
    }

    public void init(ScaDepp sca) {
        this.sca = sca;
        // Attaches this object as the CSR's Io before the GBTX and FPGA controls are initialised.
        fpgaCsr.setIo(this);
        for(GbtxControl g : gbtxList) {
            g.init(sca, dtm, i2cBus);
        }
        xilS7.init(sca);
    }

    /**
     * Writes value to every descriptor whose whole name matches regex, as String.matches requires
     * a full match. If nothing matches, nothing is written, and an invalid regex throws
     * PatternSyntaxException.
     */
    public void set(String regex, String value) {
        if(regex.equals("[example]")) return; // no action for the
                                              // pre-defined example regexp
        fpgaCsr.getCsrBits().streamRegisterDescriptors()
                .filter(r -> r.getName().matches(regex))
                .forEach(r -> r.put(fpgaCsr.getCsrBits(), value, this));
    }

    @Override
    public void put(int offset, byte[] buffer) {
        // offset is passed to the SCA along with the bus and slave address taken from the XML.
        sca.putI2c(i2cBus, fpgaI2cSlaveAddress, 2, buffer, offset);
    }

    @Override
    public void get(int offset, byte[] buffer) {
        sca.getI2c(i2cBus, fpgaI2cSlaveAddress, 2, buffer, offset);
    }

    public void holdAllReset() {
        for(GbtxControl g : gbtxList) {
            g.assertReset();
        }
    }

    /**
     * Holds every GBTX in reset first, then resets and configures each one in list order, pausing
     * a second after each. Three GBTX therefore take at least three seconds. An interrupt cuts
     * only the current pause short.
     */
    public void configure() {
        holdAllReset();
        for(GbtxControl g : gbtxList) {
            g.reset();
            g.configure();
            try {
                Thread.sleep(1000);
            }
            catch(InterruptedException e) {}
        }
    }

}
