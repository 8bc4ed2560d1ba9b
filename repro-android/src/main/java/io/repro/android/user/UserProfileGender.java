package io.repro.android.user;

/**
 * Represents a user's gender used in {@link UserProfile} properties.
 */
public enum UserProfileGender {
    OTHER,
    MALE,
    FEMALE;

    /**
     * Matches the zero-based ordinal, so constant order fixes the int mapping (0 is OTHER);
     * unmatched values return null.
     */
    public static UserProfileGender fromInt(int intValue) {
        for (final UserProfileGender definedGender: values()) {
            if (definedGender.ordinal() == intValue) {
                return definedGender;
            }
        }
        return null;
    }

}
