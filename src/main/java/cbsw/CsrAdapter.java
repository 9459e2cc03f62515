/*
 * JAXB adapter that turns a parsed CsrType into a Csr, indexing its descriptors by name as
 * Csr.unmarshal does; a property annotated with it receives the built Csr.
 */
package cbsw;

import java.util.HashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public final class CsrAdapter
    extends XmlAdapter<CsrType, Csr>
{
    public CsrAdapter()
    {
    }

    @Override
    public Csr unmarshal( CsrType csrType )
        throws Exception
    {
        HashMap<String, RegisterDescriptor> map = new HashMap<>();

        for( RegisterDescriptor regDesc : csrType.descriptors )
            map.put( regDesc.getName(), regDesc );

        return new Csr( csrType.baseAddress,
                        csrType.csrSize,
                        csrType.descriptors,
                        map );
    }

    @Override
    public CsrType marshal( Csr csr ) throws Exception
    {
        return null;
    }

}
