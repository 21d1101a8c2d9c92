package com.belbelix.androidsdk;

/**
 * What the publisher knows of its user, sent with every bid request; unset values are left out.
 */
public class BelbelixUser {

    static Integer yearOfBirth = null;
    static String gender = null;

    public static Integer getYearOfBirth() {
        return yearOfBirth;
    }

    public static void setYearOfBirth(Integer yearOfBirth) {
        BelbelixUser.yearOfBirth = yearOfBirth;
    }

    public static String getGender() {
        return gender;
    }

    public static void setGender(String gender) {
        BelbelixUser.gender = gender;
    }
}
