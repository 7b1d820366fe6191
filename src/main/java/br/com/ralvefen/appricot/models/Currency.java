/*
 * Maps currency codes to enum constants and back, turning any unrecognised code into UNDEFINED,
 * and builds a display prefix.
 */
package br.com.ralvefen.appricot.models;

public enum Currency {
    AMERICAN_DOLLAR("USD"),
    BRAZILIAN_REAL("BRL"),
    UNDEFINED("");

    private String code;

    private Currency(String code) { this.code = code; }

    public static Currency fromCode(String code) {
        return "USD".equals(code) ? AMERICAN_DOLLAR
                : "BRL".equals(code) ? BRAZILIAN_REAL
                : UNDEFINED;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return code;
    }

    /**
     * For example, BRAZILIAN_REAL gives "R$", while AMERICAN_DOLLAR and UNDEFINED both give "$".
     */
    public String getPrefix() {
        String prefix = "";
        if (this == BRAZILIAN_REAL) {
            prefix = "R";
        }
        return prefix+"$";
    }
}
