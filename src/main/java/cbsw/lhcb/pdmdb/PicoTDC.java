package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.Io;

import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class derives from I2C class and implements specifics of picoTDC
 * 
 */


public class PicoTDC extends I2C implements Io {

	public PicoTDC() {
		super();
	}

	public PicoTDC(String id, int bus, int address, int ioAddress) {
		super(id,bus,address,ioAddress);	
		csr = new Csr(ioAddress, PicoTDCMap.csrSize, PicoTDCMap.descriptors, PicoTDCMap.map);
	}	

	/**
	 * The register is sent as two big-endian bytes and truncated to 16 bits, so 0x120 goes out as
	 * 0x01, 0x20.
	 */
	public void put(int register, byte []data) {
		ByteBuffer regAddr = ByteBuffer.allocate(2);
		regAddr.putShort((short) register);
		// Flip makes the two written bytes readable from position 0.
		regAddr.flip();		
		i2cIo.i2cPut((byte) bus,(byte) address, regAddr, data);
	}

	public void get(int register, byte []data) {
		ByteBuffer regAddr = ByteBuffer.allocate(2);
		regAddr.putShort((short) register);
		regAddr.flip();
		i2cIo.i2cGet((byte) bus,(byte) address, regAddr,data);

	}

	/**
	 * Every byte not set below stays zero. Each index must be below PicoTDCMap.csrSize, or the
	 * write throws.
	 */
	public void setDefaults() {
		System.err.println("["+id+"] PicoTDC.setDefaults(): Updating mirror." );
		byte []data = new byte[PicoTDCMap.csrSize];

		/* CSR MIRROR DEFAULTS
		 * 
		 * NB: This method sets *every* mirror value.  Normally you would
		 * enumerate the registers and only set defaults for read-write
		 * registers.
		 */

		data[0x008] = (byte) 0xc4;	// chip-id0					
		data[0x009] = (byte) 0x01;	// chip-id1
		data[0x00a] = (byte) 0x7a;	// chip-id2

		// skip 0x00b, 0x00c
		data[0x00d] = (byte) 0x21;	// control-0
		data[0x00e] = (byte) 0x54;	// control-1
		// skip 0x00f
		data[0x010] = (byte) 0x08;	// control-2
		// skip 0x011
		data[0x012] = (byte) 0x04;	// control-3
		// skip 0x013->0x017
		data[0x018] = (byte) 0xff;	// control-d0
		data[0x019] = (byte) 0x1f;
		// skip 0x01a, 0x01b
		data[0x01c] = (byte) 0xff;	// control-d1
		data[0x01d] = (byte) 0x1f;
		// skip 0x01e, 0x01f
		// ctrl-e#
		for (int i = 0; i < 64; i++)
			data[0x023+4*i] = (byte) 0x80;
		data[0x120] = (byte) 0x77;	// pll-afc-config-lo
		data[0x121] = (byte) 0x37;	// pll-afc-config-hi
		data[0x122] = (byte) 0xff;	// pll-crse-config-val-0 *
		// skip 0x123    *
		data[0x124] = (byte) 0xf4;	// pll-config-lo
		data[0x125] = (byte) 0x4f;	// pll-config-hi
		data[0x126] = (byte) 0x4f;  // pll-aux-config-lo
		data[0x127] = (byte) 0x02;	// pll-aux-config-hi
		data[0x128] = (byte) 0x02;	// pll-lock-config-lo
		// skip 0x129    *
		data[0x12a] = (byte) 0x80;	// pll-lock-config-hi
		data[0x12b] = (byte) 0x02;
		// skip 0x12c,0x12d,0x12e,0x12f   *
		data[0x130] = (byte) 0xa6;      //pll-dis-afc-alias
		// skip 0x131  *
		data[0x132] = (byte) 0x78;      //pll-dis-afc-alias
		// skip 0x133,0x134    *
		data[0x135] = (byte) 0x0c;      //pll-afc-e#
		// skip 0x136,0x137  *
		data[0x138] = (byte) 0x01;      //pll-ctrl0-alias
		// skip 0x139   *
		data[0x13a] = (byte) 0x11;      //pll-ctrl3-alias
		// skip 0x13b,0x13c,0x13d,0x13e,0x13f   *
		for (int i = 0; i < 8; i++)
			data[0x140+i] = (byte) 0xff;       //h-ph-status-alias

		// The values reach the mirror only through this call.
		csr.getCsrBits().set(data);  // *** Always required.
	}

	public void readConfigurationFile(String filename) {    
		System.err.println("["+id+"] PicoTDC.readConfigurationFile(): "+ filename );
		try {
			// Defaults are set before the file is opened, so the mirror keeps them if the file
			// cannot be read.
			setDefaults();
			FileReader fr = new FileReader(filename);	
			csr.getCsrBits().set(fr);	// Load mirror.
		} catch (IOException x) {
			// A read failure is only logged, and the caller is not told of it.
			System.err.println("["+id+"] PicoTDC.readConfigurationFile(): "+x);
		}
	}

	public void configure() {
		System.out.println("["+id+"] PicoTDC.configure(): Writing to hardware..." );
		load();

		/* CHIP CONFIGURATION
		 * 
		 * We now have to follow the data-sheet to configure the chip.
		 * Some of this will need to be modified if the clock is different.
		 * NB: XML based labelling is used to minimise the channel dependent
		 * personalisation.  
		 */
		csr.put("pll.afc.reset", "1");	// Reset pll/afc
		// Reset and start are each pulsed by writing 1 and then 0.
		csr.put("pll.afc.reset", "0");
		csr.put("pll.afc.start", "1");	// Start pll/afc
		csr.put("pll.afc.start", "0");
		// The 100 ms wait after each step can end early, because an interrupt is swallowed.
		try{ Thread.sleep(100);} catch(Exception e) {;}
		csr.put("dll.ctrl.fix", "1");
		csr.put("dll.ctrl.fix", "0");
		try{ Thread.sleep(100);} catch(Exception e) {;}

		// Digital reset stays asserted while magic is written and for 100 ms after.
		csr.put("digital-reset", "1");		// Reset
		csr.put("magic", "5c");
		try{ Thread.sleep(100);} catch(Exception e) {;}
		csr.put("digital-reset", "0");
	}	
}
