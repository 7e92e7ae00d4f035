/*
 * Maps each known device model to a fixed six-character code string, with UNKNOWN_TYPE as the
 * result for anything unmatched. fromCode turns a received code into a constant, and getCode gives
 * the string back.
 */
package com.garreno.si_comfort.backend;

public enum DeviceType {

    UNKNOWN_TYPE("0"), // fallback for unrecognized codes

    /// GENIUS II SERIES
    GENIUS_2_2_A("020100"),
    GENIUS_2_2_B("020101"),
    GENIUS_2_2_12051("020102"),
    GENIUS_2_2_PANIK_B("020103"),
    GENIUS_2_2_PANIK_E("020104"),

	/// IO MODUL SERIES
    IO_MODULE_2_2("020200"),
    IO_MODULE_2_2_SMART("020201"),

	/// A-opener
    A_OPENER_2_2("020300"),

	/// DRIVE_CL
    DRIVE_CL("020400"),

	/// Peripherals
    FINGERPRINT_SCANNER("030100"),
    RFID_READER("030101"),
    KEYPAD("030102"),

	/// Aeromat ventilation upgrades
    AEROMAT_VT_UPGRADE_A1("020507"),
    AEROMAT_VT_UPGRADE_A2("020508"),
    AEROMAT_VT_UPGRADE_Z1("020509"),
    AEROMAT_VT_UPGRADE_Z2("02050A"),
    AEROMAT_VT_UPGRADE_A1_Z1("02050B"),
    AEROMAT_VT_UPGRADE_WRG("02050C"),
    AEROMAT_VT_UPGRADE_WRG_PLUS("02050D"),
    AEROMAT_VT_UPGRADE_WRG_D1("02050E"),
    AEROMAT_VT_UPGRADE_WRG_D2("02050F"),
    AEROMAT_VT_UPGRADE_WRG_D3("020510"),
    AEROMAT_VT_UPGRADE_WRG_PLUS_D1("020511"),
    AEROMAT_VT_UPGRADE_WRG_PLUS_D2("020512"),
    AEROMAT_VT_UPGRADE_WRG_PLUS_D3("020513"),
    AEROMAT_VT_UPGRADE_WRG_A1_D1("020514"),
    AEROMAT_VT_UPGRADE_WRG_A1_D2("020515"),
    AEROMAT_VT_UPGRADE_WRG_A1_D3("020516"),
    AEROMAT_VT_UPGRADE_WRG_Z1_D1("020517"),
    AEROMAT_VT_UPGRADE_WRG_Z1_D2("020518"),
    AEROMAT_VT_UPGRADE_WRG_Z1_D3("020519"),


    AEROPLUS_WRG("020A00"),
    VENTILATION_CONTROL("050101"),
    ;

    /**
     * Linear scan in declaration order with case-sensitive equals. For example, "02050A" yields
     * AEROMAT_VT_UPGRADE_Z2 but "02050a" yields UNKNOWN_TYPE; null also ends as UNKNOWN_TYPE, and
     * "0" matches UNKNOWN_TYPE itself.
     */
    public static DeviceType fromCode(String typeString) {
        for (DeviceType type : values()) {
            if (type.getCode().equals(typeString)) {
                return type;
            }
        }
        return UNKNOWN_TYPE;
    }

    private final String code;

    private DeviceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
