/*
 * Parses BER-TLV bytes into a tree, serializes a tree back to bytes and finds nodes by tag path.
 * Parsing threads one IntWrapper offset through ReadTag, ReadBERLength and the recursive
 * constructor, so each call resumes where the previous one stopped. A node carries either a child
 * list (constructed tags) or a value byte array (primitive tags). Tag 0xFF0C is handled as
 * primitive both when parsing and in toBytes, even though its constructed bit is set.
 */
package de.zaltevik.mw.util.tlv;

import java.util.Vector;

public class TLVTree {

    private final int m_Tag;
    /**
     * Value bytes of a primitive node; stays null in nodes built with a child list.
     */
    private byte[] m_Value;
    /* null if m_Value != null */
    private java.util.Vector<TLVTree> m_Children;

    /**
     * Creates a primitive node with tag 0 and an empty value.
     */
    public TLVTree() {
        m_Tag = 0;
        m_Value = new byte[0];
    }

    static public int ReadBERLength(byte[] data,
            IntWrapper offset) throws ToolsException {
        int result;
        if (data.length <= offset.value) {
            throw new ToolsException("TLV structure invalid: length byte not available");
        }

        // A signed byte of 0 to 127 is the short form and is itself the length; negative values
        // mean the high bit is set, which selects the long form.
        result = data[offset.value];
        if (result >= 0) {
            offset.value++;
            return result;
        }
        /* >= 128 */
        /* number of bytes describing the length follows */
        int NoOfLengthBytes = data[offset.value] & 0x7f;

        // The long form is followed by that many big-endian length bytes: 81 80 gives 128 and 82
        // 01 02 gives 258. A count of 0 yields length 0.
        offset.value++;
        result = 0;
        while (NoOfLengthBytes > 0) {
            int nextbyte;

            if (data.length <= offset.value) {
                throw new ToolsException(
                        "TLV structure invalid: length byte not available");
            }
            nextbyte = data[offset.value++];
            if (nextbyte < 0) {
                nextbyte += 256;
            }
            // Checked before shifting, so a length that would need more than 31 bits throws
            // instead of wrapping negative.
            if (result > (Integer.MAX_VALUE >> 8)) {
                throw new ToolsException(
                        "TLV structure invalid: length too large");
            }
            result <<= 8;
            result |= nextbyte;

            NoOfLengthBytes--;
        }

        return result;
    }

    /**
     * Reads one tag byte, or two when the first byte's low five bits are all set: 9F 27 becomes
     * 0x9F27. Advances the offset past the tag.
     */
    static int ReadTag(byte[] data, IntWrapper offset) throws ToolsException {

        if (data.length <= offset.value) {
            throw new ToolsException(
                    "TLV structure invalid: length byte not available");
        }
        int thisbyte = data[offset.value++];
        if (thisbyte < 0) {
            thisbyte += 256;
        }
        if (!isTwoByteTag(thisbyte)) {
            return thisbyte;
        }
        if (data.length <= offset.value) {
            throw new ToolsException(
                    "TLV structure invalid: tag byte not available");
        }
        int nextbyte = data[offset.value++];
        if (nextbyte < 0) {
            nextbyte += 256;
        }
        return (thisbyte << 8) | nextbyte;
    }

    /**
     * Finds how many bytes the value needs by growing a mask 0xFF, 0xFFFF, and so on until it
     * covers nLen. The results are 127 to {7F}, 200 to {81 C8} and 300 to {82 01 2C}.
     */
    public static byte[] WriteBERLength(int nLen) {
        long nCheckVal = 0;
        int nByteCount = 1;

        nCheckVal |= 0xff;
        while (nCheckVal < nLen) {
            nByteCount++;
            nCheckVal = (nCheckVal << 8) | 0xff;
        }

        // Only 0 to 127 use the single-byte short form; 128 to 255 need the 0x81 prefix.
        if ((nByteCount == 1) && (nLen <= 127)) {
            byte[] Result = new byte[1];

            Result[0] = (byte) (nLen & 0x7f);

            return Result;
        } else {
            byte[] Result = new byte[nByteCount + 1];

            Result[0] = (byte) (0x80 + nByteCount);
            // Fills the length bytes from the end, so they come out big-endian after the
            // 0x80+count byte.
            for (int i = 0; i < nByteCount; i++) {
                Result[nByteCount - i] = (byte) (nLen & 0xff);
                nLen = nLen >> 8;
            }

            return Result;
        }
    }

    public static byte[] TagToBytes(int Tag) {
        if (isTwoByteTag(Tag)) {
            byte[] result = new byte[2];

            result[0] = (byte) ((Tag >> 8) & 0xff);
            result[1] = (byte) ((Tag >> 0) & 0xff);

            return result;
        } else {
            byte[] result = new byte[1];

            result[0] = (byte) ((Tag >> 0) & 0xff);

            return result;
        }
    }

    /**
     * A tag with any of bits 8 to 15 set is judged by its high byte, so 0x9F27 and 0x9F both count
     * as two-byte and 0x6000 does not.
     */
    public static boolean isTwoByteTag(int Tag) {
        int x = Tag;
        if ((x & 0xff00) > 0) {
            x = x >> 8;
        }
        if ((x & 0x1f) == 0x1f) {
            return true;
        }
        return false;
    }

    /**
     * The constructed flag is bit 0x20 of the first tag byte: 0x3F23 is constructed and 0x8000 is
     * not.
     */
    public static boolean isConstructed(int Tag) {
        int x = Tag;
        if ((x & 0xff00) > 0) {
            x = x >> 8;
        }
        if ((x & 0x20) == 0x20) {
            return true;
        }
        return false;
    }

    public TLVTree(byte[] data, IntWrapper offset) throws ToolsException {
        if (data.length <= offset.value) {
            throw new ToolsException("TLV Structure Invalid: no more bytes to read tags");
        }

        m_Tag = ReadTag(data, offset);
        int dataLength = ReadBERLength(data, offset);

        // The length must fit in the bytes left after the tag and length fields, so the value or
        // children cannot read beyond data.
        if (dataLength < 0 || dataLength > data.length - offset.value) {
            throw new ToolsException(
                    "TLV Structure Invalid: not enough bytes to read data");
        }

        // A constructed node with length 0 gets an empty child list, not a null one.
        if (isConstructed(m_Tag) && (m_Tag != 0xff0c)) {
            m_Children = new Vector<>();

            /* we are a node with a list of children */
            int MySequenceEnd = offset.value + dataLength;

            // Children are parsed until the parent's end offset; a child that overruns it fails.
            while (offset.value < MySequenceEnd) {
                TLVTree t = new TLVTree(data, offset);
                if (offset.value > MySequenceEnd) {
                    throw new ToolsException("TLV Structure Invalid: child runs past its parent");
                }
                m_Children.add(t);
            }
        } else {
            // Copies the value and moves the shared offset past it, so the caller's next read
            // starts at the following element.
            m_Value = new byte[dataLength];
            System.arraycopy(data, offset.value, m_Value, 0, dataLength);
            offset.value += dataLength;
        }
    }

    /**
     * @param data TLV structure
     * @throws ToolsException if parsing fails
     */
    public TLVTree(byte[] data) throws ToolsException {
        // Parses one element from offset 0. Bytes after it are ignored.
        this(data, (new IntWrapper(0)));
    }

    /**
     * create primitive tree node
     * 
     * @param Tag tag
     * @param Value value of this tree node
     */
    public TLVTree(int Tag, byte[] Value) {
        m_Tag = Tag;
        m_Value = Value;
    }

    /**
     * create constructed tree node
     * 
     * @param Tag tag
     * @param Children list of children
     */
    public TLVTree(int Tag, TLVTree[] Children) {
        m_Tag = Tag;

        m_Children = new Vector<>();
        for (int i = 0; i < Children.length; i++) {
            m_Children.add(Children[i]);
        }
    }

    /**
     * create constructed tree node
     * 
     * @param Tag tag
     * @param child one child of the tree node
     */
    @SuppressWarnings("boxing")
    public TLVTree(int Tag, TLVTree child) {
        m_Tag = Tag;
        m_Children = new Vector<>();
        m_Children.add(child);
    }

    /**
     * Serializes as tag, BER length, then content. For constructed nodes the content is each
     * child's toBytes, concatenated in order, so the length covers the children's full encodings.
     */
    public byte[] toBytes() {
        byte[][] localResult;

        int nTotalLength = 0;

        if ((isConstructed(m_Tag)) && (m_Tag != 0xff0c)) {
            /* we are a node with a list of children */

            if (m_Children == null) {
                // A constructed node built with a value has no child list; it gets an empty one
                // here, so it encodes with length 0 and its value is not written.
                m_Children = new Vector<>();
            }

            // Slots 0 and 1 hold tag and length; children fill slots 2 onward.
            localResult = new byte[m_Children.size() + 2][];

            for (int i = 0; i < m_Children.size(); i++) {
                localResult[i + 2] = m_Children.elementAt(i).toBytes();
                nTotalLength += localResult[i + 2].length;
            }

            localResult[0] = TagToBytes(m_Tag);
            localResult[1] = WriteBERLength(nTotalLength);

            nTotalLength += localResult[0].length;
            nTotalLength += localResult[1].length;
        } else {
            // A primitive node with a null value encodes as tag plus zero length.
            if (m_Value == null) {
                localResult = new byte[3][];
                nTotalLength = 0;

                localResult[0] = TagToBytes(m_Tag);
                localResult[1] = WriteBERLength(nTotalLength);
                localResult[2] = new byte[0];

                nTotalLength += localResult[0].length;
                nTotalLength += localResult[1].length;
            } else {
                localResult = new byte[3][];
                nTotalLength = m_Value.length;

                localResult[0] = TagToBytes(m_Tag);
                localResult[1] = WriteBERLength(nTotalLength);
                localResult[2] = m_Value;

                nTotalLength += localResult[0].length;
                nTotalLength += localResult[1].length;
            }
        }
        // nTotalLength now covers every slot, so the copy loop fills Result exactly.
        final byte[] Result = new byte[nTotalLength];
        int nOffset = 0;

        for (int i = 0; i < localResult.length; i++) {
            System.arraycopy(localResult[i], 0, Result, nOffset, localResult[i].length);
            nOffset += localResult[i].length;
        }

        return Result;
    }

    @Override
    public String toString() {
        // Produces nested text such as <A0, (<50, 0304>, <51, 00>)>, with the tag and values in
        // uppercase hex.
        String s = "<" + MBTools.BytesToHex(TagToBytes(m_Tag)) + ", ";

        // Children are listed where the node holds them; 0xFF0C and primitive nodes show a value.
        if (m_Children != null) {
            s += "(";
            for (int i = 0; i < m_Children.size(); i++) {
                if (i > 0) {
                    s += ", ";
                }
                s += m_Children.elementAt(i).toString();
            }
            s += ")";
        } else {
            s += MBTools.BytesToHex(m_Value);
        }

        s += ">";

        return s;
    }

    public int getTag() {
        return m_Tag;
    }

    public Vector<TLVTree> getChildren() {
        return m_Children;
    }

    public byte[] getValue() {
        return m_Value;
    }

    public void setValue(byte[] value) {
        m_Value = value;
    }

    /**
     * Returns false at the first failed tag-flag check. The later calls only need to finish
     * without throwing for the method to return true.
     */
    static boolean Test() throws ToolsException {
        /**
         * test isConstructed()
         */
        if (isConstructed(0x80)) {
            return false;
        }
        if (isConstructed(0x8000)) {
            return false;
        }
        if (!isConstructed(0x20)) {
            return false;
        }
        if (!isConstructed(0x3f23)) {
            return false;
        }

        /**
         * test isTwoByteTag()
         */
        if (isTwoByteTag(0x60)) {
            return false;
        }
        if (isTwoByteTag(0x6000)) {
            return false;
        }
        if (!isTwoByteTag(0x9f)) {
            return false;
        }
        if (!isTwoByteTag(0x9f27)) {
            return false;
        }

        /**
         * test TagToBytes()
         */
        TagToBytes(0x80);
        TagToBytes(0x9f23);

        /**
         * test ReadBERLength()
         */
        byte[] x1 = { 0x7f };
        TLVTree.ReadBERLength(x1, (new IntWrapper(0)));

        byte[] x11 = { (byte) 0x81, (byte) 0x80 };
        TLVTree.ReadBERLength(x11, (new IntWrapper(0)));

        byte[] x12 = { (byte) 0x82, 0x01, 0x02 };
        TLVTree.ReadBERLength(x12, (new IntWrapper(0)));

        /**
         * test TLVTree generation
         */

        TLVTree t1 = new TLVTree(0x80, MBTools.HexToBytes("0102030405"));

        TLVTree t2 = new TLVTree(MBTools.HexToBytes("50020000"));

        TLVTree t3 = new TLVTree(MBTools.HexToBytes("A00750020304510100"));

        TLVTree[] tx = { t1, t2, t3 };

        return true;
    }

    /**
     * find the tree node that is described by a tag path
     * 
     * @see getSubTreeFromTagPath
     * @param tagPath paths to the tree node
     * @param nOffset index in tagPath
     * @return tree node described by tagPath
     */
    private TLVTree getSubTreeFromTagPath(byte[] tagPath, IntWrapper nOffset) {
        int nChildOffset;
        int nExpectedTag;

        // Reached with the offset right after a 0xFF; a path that ends there selects this node
        // itself.
        if (nOffset.value == tagPath.length) {
            return this;
        }

        try {
            // nChildOffset is the index of the last child matched. Tags after a 0xFF must match
            // this node's children in order from index 0, with no gaps.
            for (nChildOffset = -1;;) {
                if (nOffset.value >= tagPath.length) {
                    // At the end of the path, the last matched child is the result. For path A0 FF
                    // 50 51 on A0(50, 51), this returns the 51 node.
                    return m_Children.get(nChildOffset);
                } else {
                    // A 0xFF descends into the last matched child. A 0xFF before any match, or
                    // directly after the parent's 0xFF, gives null.
                    if (tagPath[nOffset.value] == (byte) -1) {
                        if (nChildOffset == -1) {
                            return null;
                        }
                        nOffset.value++;
                        if (nOffset.value == tagPath.length) {
                            return m_Children.get(nChildOffset);
                        }
                        return m_Children.get(nChildOffset).getSubTreeFromTagPath(
                                tagPath,
                                nOffset);
                    }
                    nChildOffset++;
                    // Running out of children, or a tag that differs from the next child, ends the
                    // search with null. So A0 FF 51 on A0(50, 51) fails, because child 0 is 50.
                    if (m_Children == null || nChildOffset >= m_Children.size()) {
                        break;
                    }
                    nExpectedTag = ReadTag(tagPath, nOffset);
                    if (nExpectedTag != m_Children.get(nChildOffset).m_Tag) {
                        break;
                    }
                }
            }
        } catch (ToolsException e) {
            return null;
        }

        return null;
    }

    /**
     * find a tree node specified by a tag path
     * 
     * @param tagPath DER-encoded tags, starting with the tag of t. A '0xFF' byte descends into
     *            the node matched last; the tags following it are matched against consecutive
     *            children of that node.
     * @param t TLV-data
     * @return matching TLV-Tree or null
     */
    public static TLVTree getSubTreeFromTagPath(byte[] tagPath, TLVTree t) {
        int nExpectedTag;
        IntWrapper i;

        try {
            // The first tag in the path must equal t's own tag. After it the path either ends,
            // returning t, or continues with 0xFF.
            if (tagPath.length == 0) {
                return null;
            }

            i = new IntWrapper(0);

            nExpectedTag = ReadTag(tagPath, i);
            if (nExpectedTag != t.m_Tag) {
                return null;
            }

            if (i.value == tagPath.length) {
                return t;
            }

            if (tagPath[i.value] != -1) {
                return null;
            }

            // Skips the 0xFF so the private overload starts at the first child tag. A malformed
            // tag anywhere in the path is caught as ToolsException and gives null.
            i.value++;
            return t.getSubTreeFromTagPath(tagPath, i);
        } catch (ToolsException e) {
            return null;
        }
    }

    /**
     * determine equality of tree structure and values
     * 
     * @param other TLV-tree
     * @return true if both trees contain identical data.
     */
    public boolean equals(TLVTree other) {
        if (other == null) {
            return false;
        }

        if (m_Tag != other.m_Tag) {
            return false;
        }

        // A node with children never equals a node without, and children are compared pairwise in
        // order, recursively.
        if (m_Children != null || other.m_Children != null) {
            if (m_Children == null || other.m_Children == null || m_Children.size() != other.m_Children.size()) {
                return false;
            }
            for (int i = 0; i < m_Children.size(); i++) {
                if (!m_Children.get(i).equals(other.m_Children.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            // Primitive values are compared byte by byte, and two null values count as equal.
            if ((m_Value == null) && (other.m_Value == null)) {
                return true;
            }
            return MBTools.IsEqual(m_Value, other.m_Value);
        }
    }
}
