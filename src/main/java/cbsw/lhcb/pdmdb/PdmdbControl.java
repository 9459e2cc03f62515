/*
 * Drives a power-enable line and a list of power sensors, both configured from XML, through the
 * sca object given to init. init must run before the panel is used. makePanel must run before a
 * Read Power Sensors click, since it creates the text fields that actionPerformed fills, one per
 * sensor in list order.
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
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
class PdmdbControl implements ActionListener 
{
    
    Sc sca;
    
    List<JTextField> pwrTFList;

    @XmlElement(name="powerSensor")
    List<PdmdbPowerSensor> pwrList;
        
    @XmlElement(name="powerEnable")    
    int powerEnable;

    public PdmdbControl()
    {
        
    }
    
    public void init(Sc sca)
    {
        
        this.sca = sca;
        
        // Each sensor is given the same sca before the power line is touched.
        for(PdmdbPowerSensor p : pwrList)
        p.init(sca);
       
        // Clears the powerEnable entry in both gpioDirection and gpioOut at start-up.
        sca.gpioDirection.clear(powerEnable);
        sca.gpioOut.clear(powerEnable);
        
    }
    
    public JPanel makePanel()
    {

        JPanel p0 = new JPanel();
        p0.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(1, 1, 1, 1);
        c.weightx = 1.0f;
        c.weighty = 1.0f;
        c.fill = GridBagConstraints.BOTH;

        JButton jbOn = new JButton("On");
        // On sets the line's direction to IN and Off sets it to OUT. Neither reads the line back.
        jbOn.addActionListener(e -> {sca.setGpio(powerEnable, Sc.GpioDirection.IN);});
        c.gridwidth = 1;
        p0.add(jbOn, c);
      
        JButton jbOff = new JButton("Off");
        jbOff.addActionListener(e -> {sca.setGpio(powerEnable, Sc.GpioDirection.OUT);});
        c.gridwidth = 1;
        p0.add(jbOff, c);
      
        JButton jbadc = new JButton("Read Power Sensors");
        jbadc.addActionListener(this);
        jbadc.setActionCommand("adc");
        c.gridwidth = 1;
        p0.add(jbadc, c);
        
        pwrTFList = new ArrayList<JTextField>();
        
        // Adds one read-only field per sensor, in pwrList order, so actionPerformed can match
        // fields to sensors by index.
        for(PdmdbPowerSensor p : pwrList)
        {
            JTextField jtf = new JTextField();
            jtf.setEditable(false);

            pwrTFList.add(jtf);


            c.gridwidth = 1;
            p0.add(jtf, c);
        }
        
        return p0;
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().matches("adc"))
        {
            int pwrIndex = 0;
            for(PdmdbPowerSensor p : pwrList)
            {
                // Each sensor is read in turn and shown as name: value, so a sensor named V1
                // reading 812 shows V1: 812.
                int adc = p.getAdc();
                pwrTFList.get(pwrIndex).setText(String.format("%1$s: %2$d", p.getName(), adc));
                pwrIndex++;
            }
        }
    }
    
}
