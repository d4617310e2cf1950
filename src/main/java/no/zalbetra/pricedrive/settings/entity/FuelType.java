/*
 * Lists fuel kinds, each with a fixed integer code that is compared against stored fuel-type
 * integers.
 */
package no.zalbetra.pricedrive.settings.entity;

public enum FuelType {
    GASOLINE(0),
    DIESEL(1),
    LPG(2),
    ELECTRIC(3),
    MUSCLES(4);

    private int value;

    FuelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
