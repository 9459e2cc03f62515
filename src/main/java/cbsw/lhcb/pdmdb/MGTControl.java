/*
 * Controls one transceiver, identified by the XML id attribute, through register fields named
 * gt.<id>.<field>. init must run first: it stores io, cfg and a preferences node for this id, then
 * copies the stored preferences into the register bits. makePanel builds controls keyed with the
 * same names that setStateFromPreferences reads. Its Send button triggers actionPerformed, which
 * reloads those values and writes the whole gt.<id> group through io. The reset methods write
 * single fields, while setStateOff only changes staged bit values.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterIo;
import cbsw.gui.GuiJPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class MGTControl implements ActionListener
{   
    RegisterIo io;
    /**
     * Preferences node MuDaq/gt.<id> under this package's node, so each transceiver id keeps its
     * own settings. It stays null until init runs.
     */
    Preferences prefs;
    Csr cfg;
    
    @XmlAttribute(name="id")
    int iMGT;
    
    /**
     * Polarity inversion comes only from these XML attributes, not from preferences or the panel.
     */
    @XmlAttribute(name="txInvertPolarity")
    boolean txInvertPolarity;
    
    @XmlAttribute(name="rxInvertPolarity")
    boolean rxInvertPolarity;
    
    public int getId()
    {
        return iMGT;
    }
    
    /**
     * Needs init first, since prefs is handed to the panel. A gridwidth of REMAINDER ends a row.
     * This gives the rows rxOn/rxReset, txOn/txReset, precursor/postcursor/diff ctrl and
     * loopback/bitslip, then Send.
     */
    public GuiJPanel makePanel()
    {

        GuiJPanel p0 = new GuiJPanel(prefs, "");
        p0.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 1.0f;
        c.weighty = 1.0f;

        JCheckBox jcbRxOn = p0.makeCheckBox("rxon", "rxOn", false, true);
        c.gridwidth = 1;

        p0.add(jcbRxOn, c);

        JCheckBox jcbRxReset = p0.makeCheckBox("rxreset", "rxReset", false, true);
        c.gridwidth = GridBagConstraints.REMAINDER;
        p0.add(jcbRxReset, c);
        
        JCheckBox jcbTxOn = p0.makeCheckBox("txon", "txOn", false, true);
        c.gridwidth = 1;
        p0.add(jcbTxOn, c);

        JCheckBox jcbTxReset = p0.makeCheckBox("txreset", "txReset", false, true);
        c.gridwidth = GridBagConstraints.REMAINDER;
        p0.add(jcbTxReset, c);
        
        // The text field's parent is added rather than the field itself, so whatever container
        // makeTF places it in goes into the grid. The defaults 5, 5 and 0 match those used in
        // setStateFromPreferences.
        JTextField jtfPrecursor = p0.makeTF("precursor", "5", 6, "Precursor", "Precursor", true);
        c.gridwidth = 1;
        p0.add(jtfPrecursor.getParent(), c);
            
    JTextField jtfPostcursor = p0.makeTF("postcursor", "5", 6, "Postcursor", "Postcursor", true);
        c.gridwidth = 1;
        p0.add(jtfPostcursor.getParent(), c);
                
        JTextField jtfDiffctrl = p0.makeTF("diffctrl", "0", 6, "Diff ctrl", "Differential control", true);
        c.gridwidth = GridBagConstraints.REMAINDER;
        p0.add(jtfDiffctrl.getParent(), c);

        JCheckBox jcbLoopback = p0.makeCheckBox("loopback", "Loopback", false, true);
        c.gridwidth = 1;
        p0.add(jcbLoopback, c);

        JCheckBox jcbBitslipEnable = p0.makeCheckBox("bitslip.enable", "Bitslip enable", true, true);
        c.gridwidth = GridBagConstraints.REMAINDER;
        p0.add(jcbBitslipEnable, c);
        
        JButton button = new JButton("Send");
        button.addActionListener(this);
        button.setActionCommand("send");
        c.gridwidth = 1;
        p0.add(button, c);
        
        return p0;
    }
    
    public void init(RegisterIo io, Csr cfg)
    {
        // Set before setStateFromPreferences, which reads this node and writes through cfg.
        prefs = Preferences.userNodeForPackage(MGTControl.class).node("MuDaq").node("gt." + iMGT);
        this.io = io;
        this.cfg = cfg;
    
        setStateFromPreferences();
    }
    
    public void txreset()
    {
        // Writing true and then false asserts the reset and leaves it released, so each call gives
        // one short reset.
        cfg.put("gt." + iMGT + ".txreset", Boolean.valueOf(true));
        cfg.put("gt." + iMGT + ".txreset", Boolean.valueOf(false));
    }
    
    public void rxreset()
    {
        cfg.put("gt." + iMGT + ".rxreset", Boolean.valueOf(true));
        cfg.put("gt." + iMGT + ".rxreset", Boolean.valueOf(false));
    }
    
    public void setStateOff()
    {
        
        // Only updates bit values through getCsrBits. Unlike the reset methods, it calls no
        // cfg.put.
        cfg.getCsrBits().set("gt." + iMGT + ".rxreset", Boolean.valueOf(true));
        cfg.getCsrBits().set("gt." + iMGT + ".txreset", Boolean.valueOf(true));
        cfg.getCsrBits().set("gt." + iMGT + ".rxon", Boolean.valueOf(false));
        cfg.getCsrBits().set("gt." + iMGT + ".txon", Boolean.valueOf(false));
        
    }
    
    public void setStateFromPreferences()
    {
        
        cfg.getCsrBits().set("gt." + iMGT + ".rxreset", Boolean.valueOf(prefs.getBoolean("rxreset", false)));
        cfg.getCsrBits().set("gt." + iMGT + ".txreset", Boolean.valueOf(prefs.getBoolean("txreset", false)));
        cfg.getCsrBits().set("gt." + iMGT + ".rxon", Boolean.valueOf(prefs.getBoolean("rxon", false)));
        cfg.getCsrBits().set("gt." + iMGT + ".txon", Boolean.valueOf(prefs.getBoolean("txon", false)));
        // Polarity takes the XML attribute values. Every other field falls back to a default when
        // nothing is stored, for example bitslip.enable true and diffctrl 0.
        cfg.getCsrBits().set("gt." + iMGT + ".rxpolarity", rxInvertPolarity);
        cfg.getCsrBits().set("gt." + iMGT + ".txpolarity", txInvertPolarity);
        cfg.getCsrBits().set("gt." + iMGT + ".bitslip.enable", Boolean.valueOf(prefs.getBoolean("bitslip.enable", true)));
        cfg.getCsrBits().set("gt." + iMGT + ".loopback", Boolean.valueOf(prefs.getBoolean("loopback", false)));
        // Cursor and diff ctrl values are passed on as the stored strings, not parsed here.
        cfg.getCsrBits().set("gt." + iMGT + ".precursor", prefs.get("precursor", "5"));
        cfg.getCsrBits().set("gt." + iMGT + ".postcursor", prefs.get("postcursor", "5"));
        cfg.getCsrBits().set("gt." + iMGT + ".diffctrl", prefs.get("diffctrl", "0"));
        
    }

    @Override
    public void actionPerformed(ActionEvent e)

    {
        
        if (e.getActionCommand().equals("send"))

        {
            // Preferences are reloaded first so the write carries the currently stored values. An
            // exception from the write is only printed.
            setStateFromPreferences();
            try
            {
                cfg.put("gt." + iMGT, io);
            }
            catch (Exception ex)
            {
                System.out.println("MGTControl.actionPerformed(): " + ex.toString());
            }
        }
    }
    
    
}
