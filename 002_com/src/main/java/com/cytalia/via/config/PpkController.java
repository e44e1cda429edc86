/*
 * One controller read from the PPK file by PpkParser.parseControllers: its name, a PPK id and a
 * PPK value.
 */
package com.cytalia.via.config;

public class PpkController {
    public String controllerName;
    public String ppkId;
    public String ppkValue;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PpkController)) return false;

        PpkController that = (PpkController) o;

        // controllerName is not compared; only ppkId and ppkValue decide equality.
        if (ppkId != null ? !ppkId.equals(that.ppkId) : that.ppkId != null) return false;
        if (ppkValue != null ? !ppkValue.equals(that.ppkValue) : that.ppkValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
