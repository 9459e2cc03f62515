/*
 * Describes one unit read from XML by its id, holding a claro control, optional pt1000 and seu
 * sensor lists and a test-pulse DAC number, and drives them from a Swing panel. init must run
 * first: it stores sca and hands it to every sensor and to claro. makePanel then builds the
 * widgets that actionPerformed writes into and reads from, so button actions only work after both
 * calls. Each button sets an action command ("dac", "adc", "seu") that actionPerformed uses to
 * choose a branch.
 */
package cbsw.lhcb.pdmdb;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType (XmlAccessType.NONE)
public class EcControl implements ActionListener
{
    // Used as the unit number for claro.init and in the panel name.
    @XmlAttribute(name="id")
    int ec;

    @XmlElement(name="claro")
    ClaroControl claro; 
    private JSpinner adcS;
    private JTextField dacTF;
    private List<JTextField> seuTFList;

    public int getId()
    {
        return ec;
    }

    public ClaroControl getClaroControl()
    {
        return claro;
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        String cmd = ae.getActionCommand();
        
        // matches with these literal patterns needs the whole command to equal the word, so this
        // behaves like equals.
        if(cmd.matches("dac"))
        {
            // The field is read as hexadecimal, so "1F" sends 31 to DAC testPulseDac; empty or
            // non-hex text throws NumberFormatException out of the listener.
            int value = Integer.parseInt(dacTF.getText(),16); 
            sca.setDac(testPulseDac, value);
            
        } else if(cmd.matches("adc") && ptList != null)
        {
            // Rebuilds the spinner contents on each click, one "name: value" entry per pt1000 in
            // list order, such as "T1: 512".
            List<String> l = new ArrayList<>();
            
            for(EcPt1000 pt :  ptList)
            {
                int val = pt.getAdc();

                l.add((String.format("%1$s: %2$d",pt.getName(),val)));
            }
            SpinnerListModel m = (SpinnerListModel) adcS.getModel();
            m.setList(l);

            
        } else if(cmd.matches("seu") && seuList != null)
        {
            // i walks seuTFList in step with seuList, which works because makePanel made one text
            // field per monitor in the same order.
            int i = 0;
            for(EcSeuMonitor s :  seuList)
            {
                int val = s.getAdc();
                seuTFList.get(i++).setText(String.format("%1$s: %2$d",s.getName(),val));
            }
        }
    }

    // With XmlAccessType.NONE only annotated fields like this are bound, wherever they sit in the
    // class.
    @XmlElement(name="pt1000")
    List<EcPt1000> ptList;

    @XmlElement(name="seu")
    List<EcSeuMonitor> seuList;

    @XmlElement(name="testPulseDac")
    int testPulseDac;

    // Not bound from XML; it is set by init and read by the DAC action.
    Sc sca;
    // claro is dereferenced without a null check, so the XML must contain a claro element; the
    // lists may be absent.
    public void init(Sc sca)
    {
        this.sca=sca;
        if(ptList != null)
        {
            for(EcPt1000 pt: ptList)
            {
                pt.init(sca);
            }
        }
        if(seuList != null)
        {
            for(EcSeuMonitor s: seuList)
            {
                s.init(sca);
            }
        }
        claro.init(sca, ec);
    }

    public JPanel makePanel()
    {
            JButton b;
            JPanel EcPanel = new JPanel();
            // Named "EC." plus the id, such as "EC.3".
            EcPanel.setName("EC."+ec);
            EcPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(1, 1, 1, 1);
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.BOTH;
            // REMAINDER gives the claro panel a row of its own; the cells after it use width 1
            // until adcS, whose REMAINDER ends the row holding Set DAC, dacTF, Read ADCs and the
            // spinner.
            c.gridwidth=GridBagConstraints.REMAINDER;
            
            EcPanel.add(claro.makePanel(),c);
            
            b = new JButton("Set DAC");
            b.addActionListener(this);
            b.setActionCommand("dac");
            c.gridwidth=1;
            EcPanel.add(b,c);
            dacTF = new JTextField("00");
            c.gridwidth=1;
            EcPanel.add(dacTF,c);

            b = new JButton("Read ADCs");
            b.addActionListener(this);
            b.setActionCommand("adc");
            c.gridwidth=1;
            EcPanel.add(b,c);
            
            adcS = new JSpinner(new SpinnerListModel());
            c.gridwidth=GridBagConstraints.REMAINDER;
            EcPanel.add(adcS,c);
            // The spinner's text field is made read-only so the readings can be browsed but not
            // edited.
            JSpinner.DefaultEditor e = (JSpinner.DefaultEditor) adcS.getEditor();
            JTextField tf = e.getTextField();
            tf.setEditable(false);
            
            b = new JButton("Read SEU Sensors");
            b.addActionListener(this);
            b.setActionCommand("seu");
            c.gridwidth=1;
            EcPanel.add(b,c);
            // Created even when seuList is null, so the SEU row then holds only its button.
            seuTFList = new ArrayList<>();
            if(seuList != null)
            {
                for(EcSeuMonitor s :  seuList)
                {
                    JTextField t = new JTextField();
                    t.setEditable(false);
                    seuTFList.add(t);
                    c.gridwidth=1;
                    EcPanel.add(t,c);
                }
            }
                        
            return EcPanel;
    }
    
}
