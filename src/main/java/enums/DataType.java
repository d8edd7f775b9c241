package enums;

public enum DataType {
    PROJECTBASE(0),
    DEFLAYERS(1),
    INDEXLAYER(2),
    TEXTURELAYER(3),
    ;


    /**
     * Numeric code set by each constant's constructor argument, here 0 through 3 in declaration
     * order.
     */
    public int code;

    DataType(int code) {
        this.code = code;
    }
}
