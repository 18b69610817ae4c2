/*
 * Maps each secure channel protocol constant to a numeric id.
 */
package de.zaltevik.mw.util.securechannel;

/*
 * Possible secure channel protocols.
 */
public enum SecureChannelProtocol {
    UNKNOWN(0xFF),
    PACE_MRZ(0x01), 
    PACE_CAN(0x02), 
    PACE_PIN(0x03), 
    PACE_PUK(0x04), 
    PACE_ADMIN(0x08),
    PACE_CAM_MRZ(0x21),
    PACE_CAM_CAN(0x22),
    PACE_CAM_PIN(0x23), 
    PACE_CAM_PUK(0x24), 
    PACE_CAM_ADMIN(0x28),
    CHIP_AUTHENTICATION(0x20), 
    BAC(0x10);

    private int id;

    SecureChannelProtocol(int id){
        this.id = id;
    }

    public int getId() {
        return id;
    }
    
    public static SecureChannelProtocol getFromId(byte id) {
        // Linear scan over values(); the ids are all distinct, so at most one constant can match,
        // and a byte with no match gives UNKNOWN instead of null.
        for (SecureChannelProtocol scp : SecureChannelProtocol.values()) {
            if (scp.getId() == id) {
                return scp;
            }
        }

        return UNKNOWN;
    }
}
