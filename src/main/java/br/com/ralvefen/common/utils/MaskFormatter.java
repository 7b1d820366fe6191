package br.com.ralvefen.common.utils;

/**
 * Fills the digits of a value into a mask where '#' stands for one digit, e.g. "(##) #####-####"
 * with "11987654321" gives "(11) 98765-4321". Other mask characters are copied as they are.
 */
public class MaskFormatter {

    private String mMask = "";

    public void setMask(String mask) {
        mMask = mask != null ? mask : "";
    }

    /**
     * Stops at the first '#' left without a digit; an empty mask gives "".
     */
    public String valueToString(Object value) {
        String digits = String.valueOf(value).replaceAll("[^0-9]", "");
        StringBuilder result = new StringBuilder();
        int next = 0;
        for (char c : mMask.toCharArray()) {
            if (c == '#') {
                if (next >= digits.length()) {
                    break;
                }
                result.append(digits.charAt(next++));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
