/*
 * Holds an optional Double plus a flag recording whether setValue was ever called, so a stored
 * null still counts as set.
 */
package io.repro.android.tracking;

public final class DoubleProperty implements TypedProperty<Double> {

    private boolean mIsSet = false;
    private Double mValue = null;

    public DoubleProperty() {
    }

    public DoubleProperty(Double value) {
        setValue(value);
    }

    @Override
    public boolean isSet() {
        return mIsSet;
    }

    @Override
    public Double getValue() {
        return mValue;
    }

    @Override
    public void setValue(Double value) {
        mValue = value;
        mIsSet = true;
    }
}
