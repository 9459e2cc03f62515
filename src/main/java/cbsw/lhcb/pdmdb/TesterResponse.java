package cbsw.lhcb.pdmdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One response a sequence command expects from the module tester.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TesterResponse {

    // advance PdmdbModuleTester.rxSeq before this response is read
    @XmlAttribute
    boolean incrementSequenceNumber;

    // ms to wait for the response
    @XmlAttribute
    int timeout = 3000;

    // response name expected after the sequence number
    @XmlAttribute
    String opcode;

    // optional public static String method of TesterSequence that gets the response tokens
    @XmlAttribute
    String postProcessor;
}
