/*
 * Abstract slow-control interface for DACs, GPIO pins and ADC channels, with shared pin and
 * current-source state kept in bit sets. The register I/O handle is supplied after construction
 * through init.
 */
package cbsw.lhcb.pdmdb;

import cbsw.RegisterIo;

import java.util.BitSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class Sc {
	
	/**
	 * Every constructor call overwrites this, so it refers to the most recently constructed
	 * instance.
	 */
	public static Sc staticThis;
	
	RegisterIo io;

	enum GpioState { ASSERTED, DEASSERTED };
	
	enum GpioDirection { IN, OUT };
	
	/**
	 * Each set is sized for 32 bits but grows if a higher index is set.
	 */
	BitSet gpioOut;
	BitSet gpioDirection;
	BitSet adcCurrentSource;
	
	public Sc() {
		staticThis = this;
		gpioDirection = new BitSet(32);
		gpioOut = new BitSet(32);
		adcCurrentSource = new BitSet(32);
	}
	
	/**
	 * io stays null until this is called.
	 */
	public void init(RegisterIo io) {
		this.io=io;
	}
	
	abstract public void setDac(int channel, int value);
	
	abstract public void setGpio(int pin, GpioState state);
	
	abstract public void setGpio(int pin, GpioDirection direction);
	
	abstract public void gpioControl(String[] gpioConfig);

	abstract public int getAdc(int channel);

	abstract public void setAdcCurrentSource(int channel, int enable);
	
	abstract public void setAdcGain(int gain);
	
	abstract public int getAdcGain();	

}
