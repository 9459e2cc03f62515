/*
 * Lets JAXB turn a GbtxType element into a concrete controller, choosing the class from its type
 * string and passing id, mgt, address and txrxBaseAddress to the constructor.
 */
package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class GbtxAdapter extends XmlAdapter<GbtxType, GbtGrandParent>
{
    @Override
    public GbtGrandParent unmarshal(GbtxType gtt) throws Exception
    {
        // "gbtx-i2c" gives GbtxDepp, "gbtx-ic" GbtxIcDepp, "lpgbt-i2c" LpGbtDepp, and any other
        // string LpGbtIcDepp; a null type throws NullPointerException.
        if(gtt.type.equals("gbtx-i2c"))
        {
            return new GbtxDepp(gtt.id, gtt.mgt, gtt.address,gtt.txrxBaseAddress);
        } else if(gtt.type.equals("gbtx-ic"))
        {
            return new GbtxIcDepp(gtt.id, gtt.mgt, gtt.address,gtt.txrxBaseAddress);
        } else if(gtt.type.equals("lpgbt-i2c"))
        {
            return new LpGbtDepp(gtt.id, gtt.mgt, gtt.address,gtt.txrxBaseAddress);
        } else
        {
            return new LpGbtIcDepp(gtt.id, gtt.mgt, gtt.address,gtt.txrxBaseAddress);
        }
    }

    @Override
    public GbtxType marshal(GbtGrandParent tc)
            throws Exception
    {
        return null;
    }
}
