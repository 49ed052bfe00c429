/*
 * Runtime-retained field marker with no elements; reflection can read only whether a field carries
 * it.
 */
package com.torlaren.minhang.yuan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface Column {
}
