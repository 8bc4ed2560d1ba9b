package io.repro.android.tracking;

/**
 * Represents a String property.
 */
public final class StringProperty implements TypedProperty<String> {

    /**
     * Tracks assignment separately from the value, so a property set to null still reports isSet()
     * true.
     */
    private boolean mIsSet = false;
    private String mValue = null;

    /**
     * Creates a property which holds nothing as value but is not null.
     */
    public StringProperty() {
    }

    /**
     * Creates a property with the initial value
     * @param value to be set
     */
    public StringProperty(String value) {
        // Marks the property set even when value is null.
        setValue(value);
    }

    @Override
    public boolean isSet() {
        return mIsSet;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public void setValue(String value) {
        mValue = value;
        mIsSet = true;
    }
}
