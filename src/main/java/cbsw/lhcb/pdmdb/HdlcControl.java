package cbsw.lhcb.pdmdb;

/**
 * HDLC unnumbered frames of the GBT-SCA, with the control field byte each is sent with.
 */
enum HdlcControl {
	UF_SABM((byte) 0x2f), // connect
	UF_RSET((byte) 0x8f); // reset

	final byte code;

	HdlcControl(byte code) { this.code=code; }
}
