package de.zaltevik.mw.util.tlv;

import de.zaltevik.mw.egov.ifc.EgovException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Renders DER/BER style TLV bytes as indented text and scans that text for curve ids; all methods
 * are static.
 */
public class TLVUtil {
  	private final static int TAG_BOOLEAN=0x01;
  	private final static int TAG_INTEGER=0x02;
  	private final static int TAG_BITSTRING=0x03;
  	private final static int TAG_OCTETSTRING=0x04;
  	private final static int TAG_NULL=0x05;
  	private final static int TAG_OID=0x06;
  	private final static int TAG_UTF8STRING=0x0C;
  	private final static int TAG_PRINTABLESTRING=0x13;
  	private final static int TAG_UTCTIME=0x17;
  	private final static int TAG_SEQUENCE=0x30;
  	private final static int TAG_SET=0x31;
  	/**
  	 * Maps tag values to display names; tags missing here print only as hex.
  	 */
  	private static HashMap<Integer, String> TagNames;
	static {
		TagNames=new HashMap<Integer, String>();
		TagNames.put(TAG_BOOLEAN, "BOOLEAN");
		TagNames.put(TAG_INTEGER, "INTEGER");
		TagNames.put(TAG_BITSTRING, "BIT STRING");
		TagNames.put(TAG_OCTETSTRING, "OCTET STRING");
		TagNames.put(TAG_NULL, "NULL");
		TagNames.put(TAG_OID, "OID");
		TagNames.put(TAG_UTF8STRING, "UTF8String");
		TagNames.put(TAG_PRINTABLESTRING, "PRINTABLE STRING");
		TagNames.put(TAG_UTCTIME, "UTC TIME");
		TagNames.put(TAG_SEQUENCE, "SEQUENCE");
		TagNames.put(TAG_SET, "SET");
	}
	
	/** parses a Tag-Length Value Tree and returns it as formatted, human readable String
	 * 
	 * @param tlvByte the byte-representation of TLV tree structure 
	 * @return the tree structure as formatted string
	 * @throws IOException if an tlv structure error occurred 
	 */
	public static String getTLV(byte[] tlvByte) throws IOException {
		try {
			TLVTree t = new TLVTree(tlvByte);

			StringBuffer b = new StringBuffer();
			printTLV(t, 0, b);
			return b.toString();
		} catch (ToolsException e) {
			throw new IOException("incorrect TLV Structure");
		}		
	}

	/** helper method delivers list of printed tags, values and indenting of the TLV structure */
    static void printTLV(TLVTree t, int indent, StringBuffer b) {
		if (indent!=0)
			b.append('\n');
		
		for (int i=0; i<indent; i++)
			b.append("  ");
		
		// The tag is printed in upper-case hex, for example 48 becomes "30".
		b.append(Integer.toString(t.getTag(), 16).toUpperCase());
        String tagName = TagNames.get(t.getTag());
           
		if(TLVTree.isConstructed(t.getTag()) && t.getChildren()!=null){
		    if(tagName!=null) b.append(' ').append(tagName);
			for (TLVTree c : t.getChildren())
				printTLV(c, indent+1, b);
		}
		else{
			// The length shown is the byte count of the value, not the encoded length field.
			b.append(" ("+t.getValue().length+"): ");
			if(tagName!=null) b.append(' ').append(tagName).append(" : ");
			switch(t.getTag()){
				case TAG_BOOLEAN: 
					// Only a single 0xFF byte prints as true; any other value, including other
					// non-zero bytes, prints false.
					b.append(MBTools.IsEqual(t.getValue(), new byte[] {(byte)0xFF}));
					break;
				case TAG_OID:
					printOID(t.getValue(),b);
					break;
				case TAG_UTF8STRING:
					b.append('"');
					try {
						b.append(new String(t.getValue(),"UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
					b.append('"');
					break;
				case TAG_PRINTABLESTRING:
				case TAG_UTCTIME:
					// Uses the platform default charset rather than an explicit one.
					b.append('"').append(new String(t.getValue())).append('"');
					break;
				default: 
					// Unknown and binary tags are wrapped in single quotes;
					// findCurveIdAfterPaceOID depends on this quoting.
					b.append('\'').append(MBTools.BytesToHex(t.getValue())).append('\'');
					break;
			}				
		}
	}
	
	/**decodes an OID into string format
	 * 
	 * @param enc unparsed OID field of the TLV Structure
	 * @param b StringBuffer used to write the parsed OID
	 * @return String representation of a OID
	 */
	static String printOID(byte[] enc, StringBuffer b){
		// The first byte packs two arcs as 40*X+Y, so 0x2B (43) prints as "1.3".
		b.append(enc[0]/40);
		b.append('.');
		b.append(enc[0]%40);
		
		int i = 1;
		int val;
		while(i<enc.length){
			b.append('.');
			if((enc[i]&0x80)==0){//val <=127
				// A single-byte arc with the top bit clear is printed directly.
				b.append(enc[i++]);
				continue;
			}
			val=0;
			do{
				// Multi-byte arcs carry 7 bits per byte, big-endian: 0x86 0x48 gives (6<<7)|0x48 =
				// 840. Values beyond 31 bits overflow the int.
				val = val<<7;
				val |= enc[i++]&0x7F;
			}while(i<enc.length && ((enc[i-1]&0x80)==0x80)); // continuation bit set on the octet just read and more bytes left
			
			b.append(val); 
		}
		
		return b.toString();
	}
	
	 /** Searches a formatted TLV tree for a specific OID. Returning the curve ID examining the quoted value
     * following this OID
     * 
     * @param tlv formatted PACE-OID TLV tree string
     * @param oid OID String to search for
     * @return the curve ID if found
     * @throws EgovException if the OID is missing or no curve ID follows it
     */
    public static byte findCurveIdAfterPaceOID(String tlv, String oid) throws EgovException {
        int oidAt = tlv.indexOf(oid);
        if (oidAt < 0)
            throw new EgovException("No Curve ID after OID");
        String tlvAfterOid = tlv.substring(oidAt + oid.length());
        // The bound of length-3 keeps the substring i+1..i+3 in range.
        for (int i = 0; i < tlvAfterOid.length() - 3; i++) {
            if (tlvAfterOid.charAt(i) == '\'') {
                String idString = tlvAfterOid.substring(i + 1, i + 3);
                try {
                    int idInt = Integer.parseInt(idString, 16);
                    // only ids 8 to 18 are accepted as curve ids
                    if (idInt < 8 || idInt > 18) {
                        // Skips past the rejected quoted hex pair; the loop increment adds one
                        // more.
                        i += 3;
                        continue;
                    }
                    return (byte) idInt;
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        }
        throw new EgovException("No Curve ID after OID");
    }
}
