/*
 * SPI verb codes with their wire values. The static block runs after the constants exist and fills
 * a reverse map. valueOf(int) then finds a constant by code and returns null for unmapped codes
 * such as 9 or 10.
 */
package com.rensatec.arch.qe.vbank.mq.domain.type;

import java.util.HashMap;
import java.util.Map;

public enum MQSpiType {

    QUERY(1),
    PUT(2),
    GET(3),
    ACTIVATE(4),
    SYNCHPOINT(5),
    RESERVE(6),
    SUBSCRIBE(7),
    UNKNOWN(8),
    NOTIFY(11),
    OPEN(12);

    private int value;
    private static Map<Integer, MQSpiType> map = new HashMap<>();

    private MQSpiType(int value) {
        this.value = value;
    }

    static {
        for (MQSpiType spiType : MQSpiType.values()) {
            map.put(spiType.value, spiType);
        }
    }

    public static MQSpiType valueOf(int value) {
        return map.get(value);
    }

    public int getValue() {
        return value;
    }
}
