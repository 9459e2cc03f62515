/*
 * Turns an XML slow-control description into a concrete Sc. "sca" builds ScaDepp from the three
 * addressing attributes, "lpgbt" builds LpGbtSc, and any other type gives null.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class ScAdapter extends XmlAdapter<ScType,Sc> {

	@Override
	public Sc unmarshal(ScType type) throws Exception {
		if (type.type.equals("sca")) { return new ScaDepp(type.deppAddress, type.hdlcAddress, type.spiFrequency); }
		if (type.type.equals("lpgbt")) { return new LpGbtSc(); }
		return null;

	}

	@Override
	public ScType marshal(Sc sc) throws Exception {
		return null;
	}

}
