// Stand-in for the json2view library: marks a holder field to receive the view with this id name.
package com.belbelix.json2view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The id name (the layout node's "id") of the view that DynamicView puts into this field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicViewId {
    String id();
}
