package io.repro.android.tracking;

/**
 * A typed property value which remembers whether it has been set.
 * @param <T> the type of the value
 */
public interface TypedProperty<T> {

    /**
     * Returns true when the property is set and vice versa
     * @return the boolean value
     */
    boolean isSet();

    /**
     * Gets the value of this property
     * @return the typed value
     */
    T getValue();

    /**
     * Overrides the value of this property
     * @param value the typed value
     */
    void setValue(T value);
}
