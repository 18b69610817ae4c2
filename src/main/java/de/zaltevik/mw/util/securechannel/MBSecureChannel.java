package de.zaltevik.mw.util.securechannel;

import de.cardcontact.opencard.security.IsoSecureChannel;

import javax.crypto.SecretKey;

/**
 * Secure Channel class offering a singleton-like accessor. This enables easy access to the static
 * method <code>openSecureChannel</code>.
 */
public class MBSecureChannel extends IsoSecureChannel {

    /**
     * PACE or CHIP Authentication Mapping to SecureChannelProtocols Used internally.
     */
    private SecureChannelProtocol m_protocol;

    /**
     * Keep a singleton instance of this class.
     */
    private static MBSecureChannel instance = null;

    /**
     * Set true only by openSecureChannel and cleared by reset; callers read it through isOpened.
     */
    private boolean m_isOpened = false;

    /**
     * Always set back to false when a channel is opened or reset; only setCardReaderPace turns it
     * on.
     */
    private boolean m_isCardReaderPace = false;

    /**
     * protected constructor for singleton protection.
     */
    protected MBSecureChannel() {
    }

    /**
     * Get SecureChannel instance singleton. Use this method to access the secure channel.
     * 
     * @return The secure channel in use
     */
    public synchronized static MBSecureChannel getInstance() {
        // The check and the creation happen together because the method is synchronized, so
        // concurrent callers share one instance. reset and openSecureChannel clear the field
        // without that lock.
        if (null == instance) {
            instance = new MBSecureChannel();
        }
        return instance;
    }

    /**
     * Clears this object's state and drops the singleton, so the next getInstance call builds a
     * fresh, unopened channel. Callers still holding this reference keep a cleared object.
     */
    public void reset() {
        m_isOpened = false;
        m_isCardReaderPace = false;
        m_protocol = null;
        setMACSendSequenceCounter((byte[]) null);
        instance = null;
    }

    /**
     * Compares against the singleton's protocol, not this object's. This throws if no protocol was
     * set, for example after reset. Only the plain PACE ids 1, 2, 3, 4 and 8 match, so a PACE_CAM
     * protocol (0x21 to 0x28) always returns false. The key type match ignores case.
     */
    public boolean keyTypeEquals(final String keyType) {
        int protocolID = MBSecureChannel.getInstance().getProtocol().getId();

        if (keyType.toLowerCase().equals("mrz") && protocolID == 1) {
            return true;
        } else if (keyType.toLowerCase().equals("can") && protocolID == 2) {
            return true;
        } else if (keyType.toLowerCase().equals("pin") && protocolID == 3) {
            return true;
        } else if (keyType.toLowerCase().equals("puk") && protocolID == 4) {
            return true;
        } else if (keyType.toLowerCase().equals("admin") && protocolID == 8) {
            return true;
        } else {
            return false;
        }
    }

    public void setOpened(boolean isOpened) {
        m_isOpened = isOpened;
    }

    public boolean isOpened() {
        return m_isOpened;
    }

    public boolean isCardReaderPace() {
        return m_isCardReaderPace;
    }

    public void setCardReaderPace(boolean isCardReaderPace) {
        m_isCardReaderPace = isCardReaderPace;
    }

    public void setIV(final byte[] iv) {
        this.iv = iv;
    }

    /**
     * Open secure channel. It may be called again later, which replaces the old secure channel
     * instance with a new one set up with the given data.
     * 
     * @param kenc Encryption key
     * @param kmac MAC key
     * @param protocol Protocol used to establish the secure channel
     * @param ssc MAC send sequence counter, used for first MAC calculation.
     */
    public static void openSecureChannel(final SecretKey kenc, final SecretKey kmac,
            final SecureChannelProtocol protocol, final byte[] ssc) {
        // Dropping the old instance first means every following getInstance call works on a
        // brand-new channel, so no keys, counter or policy carry over from a previous session.
        instance = null;

        // Setup send sequence counter policy if key algorithm is AES.
        if (kenc.getAlgorithm().equals("AES")) {
            // Only AES keys get this policy. Other algorithms keep the default policy of the new
            // instance.
            MBSecureChannel.getInstance().setSendSequenceCounterPolicy(
                    SSCPolicyEnum.SYNC_AND_ENCRYPT);
        }

        MBSecureChannel.getInstance().setEncKey(kenc);
        MBSecureChannel.getInstance().setMacKey(kmac);
        if (ssc != null) {
            MBSecureChannel.getInstance().setMACSendSequenceCounter(ssc);
        } else {
            // With no counter given, it starts at all zeros, one block long: 16 bytes for AES and
            // 8 bytes otherwise, matching the cipher block size.
            if (kenc.getAlgorithm().equals("AES")) {
                MBSecureChannel.getInstance().setMACSendSequenceCounter(new byte[16]);
            } else {
                MBSecureChannel.getInstance().setMACSendSequenceCounter(new byte[8]);

            }
        }
        MBSecureChannel.getInstance().setProtocol(protocol);
        MBSecureChannel.getInstance().setCardReaderPace(false);
        // Marked opened only after the keys, counter and protocol are all in place.
        MBSecureChannel.getInstance().setOpened(true);
    }

    public SecureChannelProtocol getProtocol() {
        return m_protocol;
    }

    public void setProtocol(SecureChannelProtocol m_protocol) {
        this.m_protocol = m_protocol;
    }
}
