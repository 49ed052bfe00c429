/*
 * Copies field values between objects by reflection, matching by name and exact type; each source
 * field name is looked up in the target's class chain.
 */
package com.torlaren.minhang.yuan.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassMappingUtil {

    /**
     * Copies the value of every non-static, non-final field of from's class (and its superclasses)
     * into the field of the same name and type in to.
     */
    public static void copyMatchingFields(Object from, Object to) {
        // Null on either side copies nothing.
        if (from == null || to == null) {
            return;
        }
        // Subclass fields come before superclass ones, so when both declare a name the superclass
        // value is written last.
        for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                Field target = findField(to.getClass(), f.getName());
                // Types must be equal, so int does not match Integer.
                if (target == null || !target.getType().equals(f.getType())
                        || Modifier.isStatic(target.getModifiers()) || Modifier.isFinal(target.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    target.setAccessible(true);
                    target.set(to, f.get(from));
                } catch (IllegalAccessException e) {
                    // Only logged; the remaining fields are still copied.
                    LogUtils.e("ClassMappingUtil", "copy " + f.getName(), e);
                }
            }
        }
    }

    /**
     * The nearest declaration wins when a name is shadowed.
     */
    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
