package io.repro.android.tracking;

/**
 * Represents an Integer property.
 */
public final class IntegerProperty implements TypedProperty<Integer> {

    /**
     * Tracks assignment separately from the value, so a property set to null still reports isSet()
     * true.
     */
    private boolean mIsSet = false;
    private Integer mValue = null;

    /**
     * Creates a property which holds nothing as value but is not null.
     */
    public IntegerProperty() {
    }

    /**
     * Creates a property with the initial value.
     * @param value to be set
     */
    public IntegerProperty(Integer value) {
        // Marks the property set even when value is null.
        setValue(value);
    }

    @Override
    public boolean isSet() {
        return mIsSet;
    }

    @Override
    public Integer getValue() {
        return mValue;
    }

    @Override
    public void setValue(Integer value) {
        mValue = value;
        mIsSet = true;
    }
}
