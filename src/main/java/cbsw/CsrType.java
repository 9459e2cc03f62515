/*
 * XML shape of a register block file: a csr root element whose attributes give title, addresses
 * and size, and whose register children become descriptors in document order.
 */
package cbsw;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType( XmlAccessType.NONE )
@XmlRootElement( name = "csr" )
public class CsrType {
    @XmlAttribute public String title;
    @XmlAttribute public int baseAddress;
    @XmlAttribute public int csrAddress;
    @XmlAttribute public int csrSize;

    @XmlElement(name="register")
    public ArrayList<RegisterDescriptor> descriptors;
}
