package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.adept.JniAdeptDepp;
import cbsw.gui.GuiJPanel;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Dynamic reconfiguration port of the FPGA's 7-series GTX transceivers. A DRP word is reached
 * through the DEPP register deppAddress at the Wishbone address (mgt << 10) | (drpAddress << 1).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class DrpPanel {

	@XmlAttribute(name="deppAddress")
	int deppAddress;

	RegisterIo io;
	static DrpPanel staticThis;
	private int mgt;

	// GTX eye scan DRP addresses
	static final int ES_PRESCALE_VERT=0x03b, ES_HORZ_OFFSET=0x03c, ES_CONTROL=0x03d;
	static final int ES_ERROR_COUNT=0x14f, ES_SAMPLE_COUNT=0x150, ES_CONTROL_STATUS=0x151;
	static final int MAX_POLLS=1000;

	public void init(JniAdeptDepp depp) {
		io=depp;
		staticThis=this;
	}

	public int read(int mgt, int address) throws RegisterIoException {
		byte[] b=new byte[2];
		io.get(deppAddress, mgt<<10|address<<1, b);
		return (b[0]&0xff)|(b[1]&0xff)<<8;
	}

	public void write(int mgt, int address, int value) throws RegisterIoException {
		// The first four bytes are the count and Wishbone address, filled in by put.
		byte[] b=new byte[6];
		b[4]=(byte) value;
		b[5]=(byte) (value>>8);
		io.put(deppAddress, mgt<<10|address<<1, b);
	}

	public JPanel makePanel() {
		GuiJPanel panel=new GuiJPanel(Preferences.userNodeForPackage(DrpPanel.class).node("DRP"), "");
		JTextField mgtTF=panel.makeTF("mgt", "0", 3, null, "MGT", true);
		JTextField addressTF=panel.makeTF("address", "03d", 7, null, "DRP address (hex)", true);
		JTextField valueTF=new JTextField("0000", 5);
		valueTF.setToolTipText("DRP value (hex)");
		panel.add(GuiJPanel.addBorder(mgtTF, "MGT"));
		panel.add(GuiJPanel.addBorder(addressTF, "DRP address"));
		panel.add(GuiJPanel.addBorder(valueTF, "Value"));
		JButton button=new JButton("Read");
		button.addActionListener(e->{
			try {
				valueTF.setText(String.format("%04x", read(Integer.parseInt(mgtTF.getText().trim()), Integer.parseInt(addressTF.getText().trim(), 16))));
			} catch(Exception exc) {
				System.err.println("DrpPanel.makePanel(): "+exc);
			}
		});
		panel.add(button);
		button=new JButton("Write");
		button.addActionListener(e->{
			try {
				write(Integer.parseInt(mgtTF.getText().trim()), Integer.parseInt(addressTF.getText().trim(), 16), Integer.parseInt(valueTF.getText().trim(), 16));
			} catch(Exception exc) {
				System.err.println("DrpPanel.makePanel(): "+exc);
			}
		});
		panel.add(button);
		return panel;
	}

	/**
	 * Enables eye scan and error detection on the link's transceiver.
	 */
	public void eyeScanPrepare(int link) {
		mgt=link;
		try {
			write(mgt, ES_CONTROL, read(mgt, ES_CONTROL)&0x00ff|0x0300);
		} catch(RegisterIoException e) {
			System.err.println("DrpPanel.eyeScanPrepare(): "+e);
		}
	}

	/**
	 * Measures one point of the grid: horizontal and vertical 0 to 31 are centred on the eye.
	 * Returns [sample count, error count], or an empty list when the scan does not finish.
	 */
	public ArrayList<Integer> eyeScanDo(int horizontal, int vertical, int dwell) {
		ArrayList<Integer> result=new ArrayList<>();
		int v=Math.min(Math.abs(vertical-16)*8, 127);
		if(vertical<16) v|=0x80; // sign bit
		try {
			write(mgt, ES_PRESCALE_VERT, (dwell&0x1f)<<11|v);
			write(mgt, ES_HORZ_OFFSET, (horizontal-16)*2&0xfff);
			int control=read(mgt, ES_CONTROL)&0x03ff;
			write(mgt, ES_CONTROL, control|0x0400); // run
			int polls=0;
			while((read(mgt, ES_CONTROL_STATUS)&1)==0) {
				if(++polls>=MAX_POLLS) {
					write(mgt, ES_CONTROL, control);
					System.err.println("DrpPanel.eyeScanDo(): MGT "+mgt+" not done after "+MAX_POLLS+" polls");
					return result;
				}
			}
			result.add(read(mgt, ES_SAMPLE_COUNT));
			result.add(read(mgt, ES_ERROR_COUNT));
			write(mgt, ES_CONTROL, control);
		} catch(RegisterIoException e) {
			System.err.println("DrpPanel.eyeScanDo(): "+e);
			result.clear();
		}
		return result;
	}
}
