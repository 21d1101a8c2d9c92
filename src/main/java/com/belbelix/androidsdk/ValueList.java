package com.belbelix.androidsdk;

import java.util.ArrayList;

/**
 * A list of String values.
 */
public class ValueList extends ArrayList<String> {
}
