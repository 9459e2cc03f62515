/*
 * Drives the 16 CLARO chips (2 FEBs of 8) behind one ScaDepp for one EC. The GPIO line numbers are
 * XML-bound fields and must be filled before init. init builds the Claro objects from a file named
 * in preferences and sets the GPIO directions and low levels that later SPI transactions clone.
 * Configuring queues a write for each chip into one transmission, then verify reads them all back
 * in a second transmission and compares them. A Swing panel drives configure, verify, power-on
 * reset and regex-based register edits held in memory.
 */
package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class ClaroControl implements ActionListener
{
   Preferences prefs;
   ScaDepp sca;
   Sc sc;
   ArrayList<Claro> claros;
   public static final int nFebs=2;
   public static final int nClaros=8;
   int ec;
   
   @XmlElement int writeEnable;
   @XmlElement int feb1Enable;
   @XmlElement int feb2Enable;
   @XmlElement int npor;
   @XmlElement int aldoEnable;
   @XmlElement int seud;

   private JCheckBox testEnableCB;
   public boolean testEnable=false;
   private JComboBox<String> regNameCB;
   private JTextField regValueTF;
   
   public ClaroControl()
   {
      prefs=Preferences.userNodeForPackage(ClaroControl.class).node("SCA");
      claros=new ArrayList<Claro>();
   }
   
   public ArrayList<Claro> getClaros() { return claros; }
   
   @Override
   public void actionPerformed(ActionEvent e)
   {
      Object object=e.getSource();
      String actionCommand=e.getActionCommand();
         
      if(actionCommand.equals("configure"))
      {
         // Same write batch as configure(), but without the 16-chip limit or a readback.
         sca.allocateTxRxBuffers(10*claros.size());
         for(Claro claro : claros)
         {
            claro.prepareSpi(true);
         }
         sca.putBytes(0, true);
      }

      else if(actionCommand.equals("verify"))
      {
         // The button is yellow while verify runs, then green if every chip matches or orange
         // otherwise.
         JButton button = (JButton)object;
         button.setBackground(Color.yellow);
         if(verify(sca, claros))
         {
            button.setBackground(Color.green);
         }
         else
         {
            button.setBackground(Color.orange);
         }
      }
   }
   
   public void init(Sc theSc, int theEc)
   {
      // When given an LpGbtSc it returns at once, leaving sca null and no chips listed.
      if(theSc instanceof LpGbtSc) return;
      sca=(ScaDepp)theSc;
      sc=theSc;
      ec=theEc;
      File csrFile=new File(prefs.get("claro.filename", "claro.spi"));
      int feb;
      // Chips are added FEB-first, so list index = feb*8 + claro. FEB 0 uses feb1Enable and FEB 1
      // uses feb2Enable. Every chip reads its own slice of the same file.
      for(feb=0;feb<nFebs;feb++)
      {
         int claro;
         for(claro=0;claro<nClaros;claro++)
         {
            int febEnable=(feb==0)?feb1Enable:feb2Enable;
            Claro aClaro=new Claro();
            aClaro.init(sca, ec, feb, claro, febEnable, writeEnable);
            aClaro.set(csrFile);
            claros.add(aClaro);
         }
      }
      // The write-enable, FEB-enable and aldo lines become outputs held low, while npor and seud
      // become inputs. prepareSpi clones these bits as its starting point.
      theSc.gpioDirection.set(writeEnable);
      theSc.gpioOut.clear(writeEnable);
      theSc.gpioDirection.set(feb1Enable);
      theSc.gpioOut.clear(feb1Enable);
      theSc.gpioDirection.set(feb2Enable);
      theSc.gpioOut.clear(feb2Enable);
      theSc.gpioDirection.clear(npor);
      theSc.gpioOut.clear(npor);
      theSc.gpioDirection.set(aldoEnable);
      theSc.gpioOut.clear(aldoEnable);
      theSc.gpioDirection.clear(seud);
      theSc.gpioOut.clear(seud);
   }
   
   void assertPOR()
   {
      // Reset is asserted by turning npor into an output and released by turning it back into an
      // input. init leaves its output bit cleared.
      sc.setGpio(npor, Sc.GpioDirection.OUT);
   }
   
   void deassertPOR()
   {
      sc.setGpio(npor, Sc.GpioDirection.IN);
   }

   public JPanel makePanel()
   {
      JPanel panel=new JPanel();
      panel.setLayout(new GridBagLayout());
      GridBagConstraints c=new GridBagConstraints();
      c.fill = GridBagConstraints.VERTICAL;
      c.anchor=GridBagConstraints.CENTER;
      c.insets=new Insets(1,1,1,1);
      c.weightx=1.0;
      c.weighty=1.0;
      c.fill=GridBagConstraints.BOTH;

      // A gridwidth of REMAINDER ends a row: the first row holds the two buttons and the checkbox,
      // and the second holds the POR buttons, register name, value and Set.
      JButton button=new JButton("CLARO Configure");
      button.addActionListener(this);
      button.setActionCommand("configure");
      c.gridwidth=1;
      panel.add(button, c);

      button=new JButton("CLARO Verify");
      button.addActionListener(this);
      button.setActionCommand("verify");
      c.gridwidth=1;
      panel.add(button, c);

      testEnableCB=new JCheckBox("Test enable", testEnable);
      testEnableCB.addActionListener(a->{testEnable=testEnableCB.isSelected();});
      c.gridwidth=GridBagConstraints.REMAINDER;
      panel.add(testEnableCB, c);

      button=new JButton("AssertPOR");
      button.addActionListener(a->assertPOR());
      c.gridwidth=1;
      panel.add(button, c);

      button=new JButton("DeassertPOR");
      button.addActionListener(a->deassertPOR());
      c.gridwidth=1;
      panel.add(button, c);

      regNameCB=new JComboBox<String>();
      regNameCB.setEditable(true);
      // Entries are regular expressions for Claro.set; the box is editable, so other patterns can
      // be typed.
      regNameCB.addItem("ch\\.[01234567]\\.threshold");
      regNameCB.addItem("ch\\.[01234567]\\.attenuation");
      regNameCB.addItem("ch\\.[01234567]\\.threshold-offset");
      regNameCB.addItem("ch\\.[01234567]\\.enable");
      regNameCB.addItem("ch\\.[01234567]\\.hysteresis-enable");
      regNameCB.addItem("ch\\.[01234567]\\.testpulse-disable");
      regNameCB.addItem("testpulse-enable");
      regNameCB.addItem("aux-testpulse");
      regNameCB.addItem("internal-correction");
      regNameCB.addItem("seu-count-reset");
      regNameCB.addItem("seu-generate-enable");
      regNameCB.addItem("mux-address");
      c.gridwidth=1;
      panel.add(regNameCB, c);
      
      regValueTF=new JTextField("0");
      c.gridwidth=1;
      panel.add(regValueTF, c);

      button=new JButton("Set");
      button.addActionListener(a->set());
      c.gridwidth=GridBagConstraints.REMAINDER;
      panel.add(button, c);
      
      return(panel);
   }
   
   private void set()
   {
      // Changes only the in-memory bits of every chip; nothing reaches the hardware until
      // configure.
      for(Claro c : claros) c.set((String)regNameCB.getSelectedItem(), regValueTF.getText());      
   }

   public boolean configure()
   {
      boolean result=false;
      // More than 16 chips returns false without sending. Below that, the buffer is ten per chip,
      // so 16 chips take 160.
      if(claros.size()>16) return(result);
      sca.allocateTxRxBuffers(10*claros.size());
      for(Claro claro : claros)
      {
         claro.prepareSpi(true);
      }
      sca.putBytes(0, true);
      return(verify(sca, claros));
   }

   public void deselectAllCLARO()
   {
      // Two transactions: restore the stored GPIO outputs, which leaves the FEB enables low, and
      // clear the SPI select.
      sca.allocateTxRxBuffers(2);
      sca.infoTx("GPIO_W_DATAOUT",sca.gpioOut);
      sca.infoTx("SPI_W_SS", 0);
      sca.putBytes(0, true);
   }

   public static boolean verify(ScaDepp sca, ArrayList<Claro> claros)
   {
      // The pauses before the readback and before cache() give the hardware and the replies 10 ms
      // each; an interrupt is only logged.
      try{Thread.sleep(10);}catch(InterruptedException e){System.err.println("ClaroControl.verify(): sleep interrupted");}

      sca.allocateTxRxBuffers(10*claros.size());
      for(Claro claro : claros)
      {
         claro.prepareSpi(false);
      }
      sca.putBytes(0, true);
      try{Thread.sleep(10);}catch(InterruptedException e){System.err.println("ClaroControl.verify(): sleep interrupted");}
      sca.cache();

      boolean result=true;
      // Every chip is checked even after a mismatch, so each failing [EC,FEB,CLARO] is logged.
      // Byte j of MISOi goes to rdData[4*i+j].
      for(Claro claro : claros)
      {
         byte[] rdData=new byte[16];
         for(int i=0; i<4; i++)
         {
            byte[] misoData=sca.getResponseBytes("SPI_R_MISO"+i);
            for(int j=0;j<4;j++) rdData[4*i+j]=misoData[j];
         }
         if(!claro.verify(rdData))
         {
            System.err.println(String.format("ClaroControl.verify() [EC,FEB,CLARO]=[%d,%d,%d] Verification mismatch",claro.ec,claro.feb,claro.claro));
            result=false;
         }
      }
      return(result);
   }

}
