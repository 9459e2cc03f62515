/*
 * Keeps an editable GBTx register image in a Csr that uses this object as its Io, and gives a
 * Swing panel to edit, save, load and check that image. readConfigurationFile fills the image from
 * a default file and then an override file, and derives the lists of active eGroups, ePorts and
 * phase-shifter clocks. softReset and trainEports walk those lists, so the file must be read first
 * for them to touch more than their fixed fields. configure writes the image to the device. verify
 * and readBits read 436 bytes back into rdBitSet, which showStatus and the Decode button use.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.CsrBitSet;
import cbsw.Io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With XmlAccessType.NONE only annotated members are bound, and this class annotates none of its
 * own.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class GbtxParent extends GbtGrandParent implements Io {
    /**
     * Filled only by showStatus, which dereferences it, so makePanel must run before showStatus or
     * verify.
     */
    private JTextField puStateTF;
    private JComboBox<String> regNameCB;
    private JTextField regValueTF;
    JCheckBox gbldCB;

    public GbtxParent() {
        // JAXB path (GbtxControl): same register map, reached through this object as its Io
        csr = new Csr(txrxBaseAddress, Gbtx.csrSize, Gbtx.descriptors, Gbtx.map);
        csr.setIo(this);
    }

    /**
     * Passes identification and addressing to the parent, then builds the same Csr over the GBTx
     * register map as the no-arg constructor, here at the given base address.
     */
    public GbtxParent(String id, int mgt, int gbtAddress,
            int txrxBaseAddress) {
        super(id, mgt, gbtAddress, txrxBaseAddress);
        csr = new Csr(txrxBaseAddress, Gbtx.csrSize, Gbtx.descriptors, Gbtx.map);
        csr.setIo(this);
    }

    // I2C accesses: no-ops in this class
    @Override
    public void i2cPut(ByteBuffer buf) {
    }

    @Override
    public void i2cPut(byte smbBus, byte smbAddress, ByteBuffer offset,
            byte[] data) {
    }

    @Override
    public void i2cGet(byte smbBus, byte smbAddress, ByteBuffer offset,
            byte[] data) {
    }

    @Override
    public void i2cPrepareMulti(byte bus, byte i2cSlaveAddress,
            ByteBuffer data) {
    }

    @Override
    public void i2cPrepareMulti(byte bus, byte i2cSlaveAddress) {
    }

    @Override
    public void i2cWriteMulti(byte bus, int nBytes) {
    }

    @Override
    public void i2cReadMulti(byte bus, short nBytes,
            byte[] data, int byteOffset) {
    }

    // XOR parity of the bytes from offset 6 up to the current position
    @Override
    public void putParity(ByteBuffer buf) {
        // Absolute get(i) leaves the position alone while bytes 6 to position-1 are XORed, and the
        // relative put then appends the result. Example: 0x12 at 6 and 0x34 at 7 with position 8
        // gives 0x26 written at index 8. With position 6 or less the loop is skipped and 0 is
        // appended.
        int i;
        byte p = 0;
        for (i = 6; i < buf.position(); i++) {
            p ^= buf.get(i);
        }
        buf.put(p);
    }

    @Override
    public JPanel makePanel() {
        // Lays out rows on a GridBagLayout, where a gridwidth of REMAINDER ends each row:
        // save/choose plus file name; Set, register combo and value; Reset, Configure, GBLD,
        // Decode and Verify; then the power-up state field.
        JPanel panel = new JPanel();
        panel.setName(id);
        panel.setBorder(BorderFactory.createTitledBorder(id));
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(1, 1, 1, 1);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // Button : Save configuration as binary
        JButton button = new JButton("Save As (binary)...");
        // Saves the edited image held by csr, not the read-back in rdBitSet.
        button.addActionListener(e -> {
            csr.getCsrBits().saveToBinaryFile();
        });
        gbc.gridwidth = 1;
        panel.add(button, gbc);
        // Button : Choose configuration file
        button = new JButton("Choose file");
        button.addActionListener(e -> {
            chooseConfigurationFile();
        });
        gbc.gridwidth = 1;
        panel.add(button, gbc);

        // The chosen file name is kept per device under key id + ".file-name" in the "GBT" node,
        // where chooseConfigurationFile writes it. "gbtx.gbt" is shown when nothing is stored.
        Preferences prefs = Preferences.userNodeForPackage(GbtxParent.class);
        prefs = prefs.node("GBT");
        // The stored name is only shown here. The field is read-only, so the name can change only
        // through chooseConfigurationFile.
        cfgTF = new JTextField(prefs.get(id + ".file-name", "gbtx.gbt"));
        cfgTF.setEditable(false);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(cfgTF, gbc);

        // Button : Set register by name
        button = new JButton("Set");
        // The lambda reads regNameCB and regValueTF at click time, after both are assigned below,
        // so creating them later in this method is fine.
        button.addActionListener(e -> {
            set((String) regNameCB.getSelectedItem(), regValueTF.getText());
        });
        gbc.gridwidth = 1;
        panel.add(button, gbc);
        // Combo : Register names
        regNameCB = new JComboBox<>();
        // Editable so any pattern can be typed. Bracketed entries are commands handled by set. The
        // others are regular expressions, where the Java text eport\\.pa\\.[0123456]\\.config
        // becomes the regex eport\.pa\.[0123456]\.config and matches e.g. eport.pa.3.config.
        regNameCB.setEditable(true);
        regNameCB.addItem("eport\\.pa\\.[0123456]\\.config");
        regNameCB.addItem("eport\\.pa\\.[0123456]\\.reset");
        regNameCB.addItem("eport\\.pa\\.[0123456]\\.[04]\\.phase");
        regNameCB.addItem("[bypassXpll]");
        regNameCB.addItem("[enableXpll]");
        regNameCB.addItem("[minimal]");
        regNameCB.addItem("[setGbld]");
        regNameCB.addItem("[ecEport]");
        regNameCB.addItem("[clear]");
        gbc.gridwidth = 1;
        panel.add(regNameCB, gbc);
        // Text Field : Register value
        regValueTF = new JTextField("0");
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(regValueTF, gbc);

        // Button : Reset
        button = new JButton("Reset");
        button.addActionListener(e -> {
            reset();
        });
        gbc.gridwidth = 1;
        panel.add(button, gbc);
        // Button : GBTX configuration
        button = new JButton("Configure");
        button.addActionListener(e -> {
            configure();
        });
        gbc.gridwidth = 1;
        panel.add(button, gbc);
        // Checkbox : GBLD
        gbldCB = new JCheckBox("GBLD", false);
        gbc.gridwidth = 1;
        panel.add(gbldCB, gbc);
        button = new JButton("Decode");
        button.addActionListener(e -> {
            // Decodes the last read-back image, which only readBits or verify replace.
            rdBitSet.decode();
        });
        gbc.gridwidth = 1;
        panel.add(button, gbc);
        button = new JButton("Verify");
        button.addActionListener(e -> {
            verify();
        });
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(button, gbc);


        // TextField : PU state
        puStateTF = new JTextField(10);
        puStateTF.setEditable(false);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(puStateTF, gbc);

        return panel;
    }

    /**
     * A bracketed name runs the preset of the same name on csr's bit set, and [clear] empties it.
     * Any other name is treated as a pattern, so a typo in a bracketed command falls through to
     * the regex branch.
     */
    @Override
    public void set(String name, String value) {
        if (name.equals("[bypassXpll]")) {
            bypassXpll();
        } else if (name.equals("[enableXpll]")) {
            enableXpll();
        } else if (name.equals("[minimal]")) {
            minimal();
        } else if (name.equals("[setGbld]")) {
            setGbld();
        } else if (name.equals("[ecEport]")) {
            ecEport();
        } else if (name.equals("[clear]")) {
            csr.getCsrBits().clear();
        } else {
            System.err.println(name);
            // The name is a regular expression over register names
            Gbtx.descriptors.stream()
                    .filter(d -> d.getName().matches(name))
                    .forEach(d -> d.put(csr.getCsrBits(), value, this));
        }
    }

    /**
     * Writes fixed gbld.* field values into the edited image. Values are hex digit strings, as
     * "3F" and "FF" show.
     */
    public void setGbld() {
        Gbtx.get("gbld.slave-address").set(csr.getCsrBits(), "7E");
        Gbtx.get("gbld.control").set(csr.getCsrBits(), "87");
        Gbtx.get("gbld.pre-emphasis.width").set(csr.getCsrBits(), "2");
        Gbtx.get("gbld.modulation-current").set(csr.getCsrBits(), "20");
        Gbtx.get("gbld.bias-current").set(csr.getCsrBits(), "20");
        Gbtx.get("gbld.pre-emphasis.rising-height").
                set(csr.getCsrBits(), "8");
        Gbtx.get("gbld.pre-emphasis.falling-height").
                set(csr.getCsrBits(), "8");
        Gbtx.get("gbld.pre-emphasis.mask").set(csr.getCsrBits(), "3");
        Gbtx.get("gbld.modulation-current.mask").
                set(csr.getCsrBits(), "3F");
        Gbtx.get("gbld.bias-current.mask").set(csr.getCsrBits(), "FF");
        Gbtx.get("gbld.pre-driver.bias").set(csr.getCsrBits(), "4");
    }
    /**
     * Differs from bypassXpll in turning the xpll and its phase detector on with cp "B" and in
     * leaving frequency-trim as it is. Both keep auto-restart off, control override on, gm-select
     * "A" and refclk select "1".
     */
    public void enableXpll() {
        Gbtx.get("xpll.enable").set(csr.getCsrBits(), true);
        Gbtx.get("xpll.phase-detector.enable").set(csr.getCsrBits(),
                true);
        Gbtx.get("xpll.auto-restart.enable").set(csr.getCsrBits(),
                false);
        Gbtx.get("xpll.control-override").set(csr.getCsrBits(), true);
        Gbtx.get("xpll.gm-select").set(csr.getCsrBits(), "A");
        Gbtx.get("xpll.cp").set(csr.getCsrBits(), "B");
        Gbtx.get("cm.refclk.select").set(csr.getCsrBits(), "1");
    }
    /**
     * Turns the xpll and its phase detector off, fixes frequency-trim at "5D" and sets cp to "0".
     */
    public void bypassXpll() {
        Gbtx.get("xpll.enable").set(csr.getCsrBits(), false);
        Gbtx.get("xpll.phase-detector.enable").set(csr.getCsrBits(),
                false);
        Gbtx.get("xpll.auto-restart.enable").set(csr.getCsrBits(),
                false);
        Gbtx.get("xpll.control-override").set(csr.getCsrBits(), true);
        Gbtx.get("xpll.frequency-trim").set(csr.getCsrBits(), "5D");
        Gbtx.get("xpll.gm-select").set(csr.getCsrBits(), "A");
        Gbtx.get("xpll.cp").set(csr.getCsrBits(), "0");
        Gbtx.get("cm.refclk.select").set(csr.getCsrBits(), "1");
    }
    public void minimal() {
        // Clearing first means only the fields named here and in ecEport differ from the cleared
        // state.
        csr.getCsrBits().clear();
        Gbtx.get("watchdog.enable").set(csr.getCsrBits(), true);
        Gbtx.get("watchdog.startup-timeout-enable").set(csr.getCsrBits(),
                true);
        Gbtx.get("xpll.control-override").set(csr.getCsrBits(), true);
        Gbtx.get("xpll.frequency-trim").set(csr.getCsrBits(), "5D");
        Gbtx.get("xpll.gm-select").set(csr.getCsrBits(), "A");
        Gbtx.get("cm.refclk.select").set(csr.getCsrBits(), "1");
        Gbtx.get("serialiser.lock-time").set(csr.getCsrBits(), "6");
        Gbtx.get("serialiser.unlock-time").set(csr.getCsrBits(), "3");
        Gbtx.get("serialiser.current").set(csr.getCsrBits(), "8");
        Gbtx.get("serialiser.resistor").set(csr.getCsrBits(), "2");
        Gbtx.get("tx.select-positive-edge").set(csr.getCsrBits(), "1");
        Gbtx.get("deserialiser.resistor").set(csr.getCsrBits(), "d");
        Gbtx.get("rx.valid-headers").set(csr.getCsrBits(), "f");
        Gbtx.get("rx.max-invalid-headers").set(csr.getCsrBits(), "4");
        Gbtx.get("rx.min-valid-headers").set(csr.getCsrBits(), "8");
        Gbtx.get("rx.select-i1").set(csr.getCsrBits(), "2");
        Gbtx.get("rx.frequency-detector").set(csr.getCsrBits(), "2");
        Gbtx.get("rx.phase-detector").set(csr.getCsrBits(), "4");
        Gbtx.get("rx.switch.0").set(csr.getCsrBits(), "1");
        Gbtx.get("rx.switch.1").set(csr.getCsrBits(), "1");
        Gbtx.get("rx.switch.2").set(csr.getCsrBits(), "1");
        Gbtx.get("tx.switch.0").set(csr.getCsrBits(), "1");
        Gbtx.get("tx.switch.1").set(csr.getCsrBits(), "1");
        Gbtx.get("tx.switch.2").set(csr.getCsrBits(), "1");
        Gbtx.get("efuse.update.enable").set(csr.getCsrBits(), "1");
        ecEport();
    }

    /**
     * Sets the ec ePort's config, enable and termination, plus pa coarse lock and ec mode, on top
     * of whatever the image already holds.
     */
    public void ecEport() {
        Gbtx.get("eport.pa.ec.config").set(csr.getCsrBits(), "d");
        Gbtx.get("eport.pa.ec.enable").set(csr.getCsrBits(), "1");
        Gbtx.get("eport.pa.ec.termination").set(csr.getCsrBits(), "1");
        Gbtx.get("eport.pa.coarse-lock").set(csr.getCsrBits(), "1");
        Gbtx.get("eport.ec.mode").set(csr.getCsrBits(), "1");
    }

    @Override
    public void readConfigurationFile(String fileName) {
        // Read the configuration file
        // read generic one first
        try {
            // Initialise GBTx register settings from a default file
            System.err.println("GbtxParent.readConfigurationFile: initialising default settings from gbtx-tcm.gbi");
            // Relative path, resolved against the working directory. It is loaded first so that
            // fields set by fileName win.
            csr.getCsrBits().set(new File("gbtx-tcm.gbi"));
            // Field overrides
            System.err.println("GbtxParent.readConfigurationFile: Overriding default settings from " + fileName);
            csr.getCsrBits().set(new FileReader(fileName));
            // Input eGroups
            String s;
            System.err.println("GbtxParent.readConfigurationFile: Creating active resource lists...");
            // If either file read throws, control jumps to the catch before this clear. The lists
            // then keep their old contents while the image may already hold the defaults.
            activeInEGroups.clear();
            // Input eGroups eport.pa.0 to eport.pa.6 count as active when .rate reads anything but
            // "00". For example "02" is active.
            for (int i = 0; i < 7; i++) {
                s = "eport.pa." + i;
                if (!Gbtx.get(s + ".rate").get(csr.getCsrBits()).
                        equals("00")) {
                    activeInEGroups.add(s);
                }
            }
            for (String id : activeInEGroups) {
                System.err.println("GbtxParent.readConfigurationFile(): Input eGroup " + id + " is active");
            }
            // Output eGroups
            activeOutEGroups.clear();
            // Output eGroups eport.0 to eport.4 use the same non-"00" rate test.
            for (int i = 0; i < 5; i++) {
                s = "eport." + i;
                if (!Gbtx.get(s + ".rate").get(csr.getCsrBits()).
                        equals("00")) {
                    activeOutEGroups.add(s);
                }
            }
            for (String id : activeOutEGroups) {
                System.err.println("GbtxParent.readConfigurationFile(): Output eGroup " + id + " is active");
            }
            // Active ePorts
            activeEPorts.clear();
            // Checks all 7 x 8 = 56 ePorts eport.pa.i.j. One is active only when .enable reads
            // exactly "01".
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 8; j++) {
                    s = "eport.pa." + i + "." + j;
                    if (Gbtx.get(s + ".enable").get(csr.getCsrBits()).
                            equals("01")) {
                        activeEPorts.add(s);
                    }
                }
            }
            for (String id : activeEPorts) {
                System.err.println("GbtxParent.readConfigurationFile(): ePort " + id + " is active");
            }
            // Active PS clocks
            activePSClocks.clear();
            // Phase-shifter clocks ps.0 to ps.7 are active unless .cset reads "0f".
            for (int i = 0; i < 8; i++) {
                s = "ps." + i;
                if (!Gbtx.get(s + ".cset").get(csr.getCsrBits()).
                        equals("0f")) {
                    activePSClocks.add(s);
                }
            }
            for (String id : activePSClocks) {
                System.err.println("GbtxParent.readConfigurationFile(): PS clock " + id + " is active");
            }
        } catch (IOException e) {
            System.err.println("GbtxParent.readConfigurationFile(): " + e);
        }
    }

    @Override
    public String showStatus() {
        String state, version, pll;
        int n;
        // Reads rdBitSet, so readBits or verify must have filled it. The FSM field is parsed as
        // hex, e.g. "0a" gives index 10 into fsmStates.
        n = Integer.parseInt(Gbtx.get("powerup-fsm-state").
                get(rdBitSet), 16);
        try {
            state = Gbtx.fsmStates.get(n);
        } catch (IndexOutOfBoundsException e) {
            state = "Unknown";
            System.err.println("GbtxParent.showStatus: Unknown state " + n);
        }
        version = Gbtx.get("fuse.serial").get(rdBitSet);
        pll = Gbtx.get("xpll.locked").get(rdBitSet);
        // Show status on the device panel
        puStateTF.setText(String.format("[0x%s] %s xPllLock=%s",
                version, state, pll));
        // Returns e.g. "0x<serial>|<state>|<lock>" for verify to append.
        return "0x" + version + "|" + state + "|" + pll;
    }

    @Override
    void load() {
        // Only the first 366 bytes are written from register 0. If toByteArray is shorter,
        // copyOfRange pads with zeros.
        int size = 366;
        byte image[] = Arrays.copyOfRange(csr.getCsrBits().
                toByteArray(), 0, size);

        try {
            put(0, image);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.load(): " + e);
        }
    }

    // Initialise GBTx registers
    @Override
    public void configure() {
        // GBTx programming
        System.out.println("GbtxParent.configure(): Writing master GBTX configuration");

        // Order is watchdogs off, full image write, soft reset, watchdogs on. Each put of a named
        // field goes to the device.
        put("watchdog.enable", "0");
        put("watchdog.startup-timeout-enable", "0");

        load();

        softReset();

        put("watchdog.enable", "1");
        put("watchdog.startup-timeout-enable", "1");
    }

    /**
     * Applies fixed epll.rx settings, sets every active output eGroup's rate to "3", and then
     * pulses epll.rx.reset 1 then 0 after those writes.
     */
    public void configureEpll(String id) {
        Iterator<String> i;

        put("epll.rx.cp", "b");
        put("epll.rx.resistor", "2");
        put("epll.rx.capacitor", "2");
        put("epll.rx.phase", "FF");

        i = activeOutEGroups.iterator();
        while (i.hasNext()) {
            put(i.next() + ".rate", "3");
        }

        put("epll.rx.reset", "1");
        put("epll.rx.reset", "0");
    }

    // Read csr to the rdBitSet
    @Override
    CsrBitSet readBits() {
        // Reads 436 bytes from register 0, more than the 366 load writes, into a new rdBitSet that
        // replaces the previous read-back.
        gbtxReadBuf = new byte[436];
        get(0, gbtxReadBuf);
        rdBitSet = new CsrBitSet(Gbtx.csrSize, Gbtx.descriptors, Gbtx.map);
        rdBitSet.set(gbtxReadBuf);
        return rdBitSet;
    }

    // Verify GBTx register settings
    @Override
    public String verify() {
        // errs is a pass flag, not a count: it starts at 1 and any mismatch sets it to 0, which
        // yields "FAIL".
        int i, errs = 1;
        try {
            gbtxReadBuf = new byte[436];
            get(0, gbtxReadBuf);
            rdBitSet = new CsrBitSet(Gbtx.csrSize, Gbtx.descriptors, Gbtx.map);
            rdBitSet.set(gbtxReadBuf);
            // Runs before the comparison, so the panel's state field is updated even when bytes
            // differ.
            String st = showStatus();
            byte image[] = Arrays.copyOfRange(csr.getCsrBits().
                    toByteArray(), 0, 366);

            i = 0;
            // Compares only the 366 bytes load writes. The extra read-back bytes are never
            // checked.
            for (byte b : image) {
                if (b != gbtxReadBuf[i]) {
                    errs = 0;
                    System.err.println(String.format("[%03d] %02X!=%02X", i, gbtxReadBuf[i], b));
                }
                i++;
            }

            i = 0;
            System.err.println("--- Non-zero bytes ---");
            // Iterates the image only for its length and prints non-zero read-back bytes with
            // decimal and hex index, e.g. [010,00a].
            for (byte b : image) {
                if (gbtxReadBuf[i] != 0) {
                    System.err.println(String.format("[%03d,%03x] %02X", i, i, gbtxReadBuf[i]));
                }
                i++;
            }
            System.err.println("----------------------");
            return (errs != 0 ? "OK" : "FAIL") + "|" + st;

        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.verify(): " + e);
        }
    }

    // Program GBLD
    public void programGBLD() {
        // Writes one zero byte at register 388, then waits 500 ms. An interrupt only shortens the
        // wait.
        byte buf[] = new byte[1];
        try {
            put(388, buf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.programGBLD(): " + e);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }

    }

    public void readGBLD() {
        // Same as programGBLD but writes to register 389.
        byte buf[] = new byte[1];
        try {
            put(389, buf);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.readGBLD(): " + e);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
    }

    public void test() {
        System.err.println("GBTX r/w test");
        byte b1;
        try {
            // Writes three equal bytes 0 to 4 at register 238, reads them back 50 ms later, and
            // reports each differing byte on stderr.
            for (b1 = 0; b1 < 5; b1++) {
                put(238, new byte[]{b1, b1, b1});

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }

                byte[] buf = new byte[3];
                get(238, buf);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                }

                if (buf[0] != b1) {
                    System.err.println(
                            "Fuse address LSB error " + b1 + " " + buf[0]);
                }
                if (buf[1] != b1) {
                    System.err.println(
                            "Fuse address MSB error " + b1 + " " + buf[1]);
                }
                if (buf[2] != b1) {
                    System.err.println("Fuse value error " + b1 + " " + buf[2]);
                }

            }
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.test(): " + e);
        }
    }

    // Soft reset: phase shifter first
    @Override
    public void resetPhaseShifter() {
        Iterator<String> i;
        // Here "0" asserts reset. The PLL and the active clocks enter reset together. The PLL is
        // released after 200 ms, and the clocks 10 ms later, so the clocks leave reset only after
        // the PLL.
        String resetb = "0", noresetb = "1";
        put("ps.pll.resetb", resetb);
        i = activePSClocks.iterator();
        while (i.hasNext()) {
            put(i.next() + ".resetb", resetb);
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        put("ps.pll.resetb", noresetb);

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        i = activePSClocks.iterator();
        while (i.hasNext()) {
            put(i.next() + ".resetb", noresetb);
        }
    }

    // Receivers and transmitters
    @Override
    public void resetEPorts() {
        // Here "1" asserts reset. Input eGroups, active ePorts and the ec port enter reset. The
        // groups and ec are released first, and the ePorts 10 ms later.
        String resetb = "1", noresetb = "0";
        Iterator<String> i;
        i = activeInEGroups.iterator();
        while (i.hasNext()) {
            put(i.next() + ".reset", resetb);
        }
        i = activeEPorts.iterator();
        while (i.hasNext()) {
            put(i.next() + ".reset", resetb);
        }
        put("eport.pa.ec.reset", resetb);
        i = activeInEGroups.iterator();
        while (i.hasNext()) {
            put(i.next() + ".reset", noresetb);
        }
        put("eport.pa.ec.reset", noresetb);

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
        i = activeEPorts.iterator();
        while (i.hasNext()) {
            put(i.next() + ".reset", noresetb);
        }
    }

    @Override
    public void softReset() {
        // Phase shifter before ePorts. Both rely on the active lists from readConfigurationFile.
        resetPhaseShifter();
        resetEPorts();
    }

    // Train GBTx ePort inputs
    @Override
    public byte[] trainEports() {
        Iterator<String> i;
        String modeName = "eport.pa.mode";
        String trainSuffix = ".train";

        // Mode is set to "1" first, then each active ePort's train bit is held at "1" for 200 ms
        // and dropped, with a 100 ms settle before the read.
        put(modeName, "1");
        i = activeEPorts.iterator();
        while (i.hasNext()) {
            put(i.next() + trainSuffix, "1");
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        i = activeEPorts.iterator();
        while (i.hasNext()) {
            put(i.next() + trainSuffix, "0");
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        // Read the phases to the buffer
        byte[] phases = new byte[28];
        try {
            get(399, phases);
        } catch (Exception e) {
            throw new RuntimeException("GbtxParent.trainEports(): " + e);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Phases: ");
        // Group k takes channel 0 from byte 4k and channel 4 from byte 4k+2, using the low nibble.
        // For example k = 2 uses bytes 8 and 10.
        for (int k = 0; k < 7; k++) {
            sb.append(String.format("%d.0=%d %d.4=%d ", k, phases[4 * k] & 0xf,
                    k, phases[4 * k + 2] & 0xf));
        }
        sb.append(String.format("\n"));
        System.err.println(sb.toString());

        put(modeName, "0");

        // trim to 3 bits and write
        for (int k = 0; k < 7; k++) {
            put(String.format("eport.pa." + k + ".0.phase"),
                    String.format("%X", ((phases[4 * k] & 0xf) % 8)));

            put(String.format("eport.pa." + k + ".4.phase"),
                    String.format("%X", ((phases[4 * k + 2] & 0xf) % 8)));
        }
        return phases;
    }

}
