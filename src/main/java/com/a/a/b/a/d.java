package com.a.a.b.a;

import com.a.a.r;
import com.a.a.s;

/**
 * Builds an adapter only for types whose class from type.a() carries the b_2 annotation,
 * instantiating the annotation's value class through the c_2 held in a.
 */
public final class d implements s {
    private final com.a.a.b.c_2 a;

    public d(com.a.a.b.c_2 constructorConstructor) {
        this.a = constructorConstructor;
    }

    static r<?> a(com.a.a.b.c_2 constructorConstructor, com.a.a.e gson, com.a.a.c.a_2<?> type, com.a.a.a.b_2 annotation) {
        r<?> typeAdapter;
        Class<?> value = annotation.a();
        // r is tested before s, so a value class assignable to both is used directly as r.
        if (r.class.isAssignableFrom(value)) {
            typeAdapter = (r) constructorConstructor.a(com.a.a.c.a_2.b(value)).a();
        } else if (s.class.isAssignableFrom(value)) {
            typeAdapter = ((s) constructorConstructor.a(com.a.a.c.a_2.b(value)).a()).a(gson, type);
        } else {
            throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter or TypeAdapterFactory reference.");
        }
        return typeAdapter.a();
    }

    @Override
    public <T> r<T> a(com.a.a.e gson, com.a.a.c.a_2<T> type) {
        com.a.a.a.b_2 annotation = type.a().getAnnotation(com.a.a.a.b_2.class);
        // Types without the annotation yield null rather than an exception.
        if (annotation == null) {
            return null;
        }
        return (r<T>) a(this.a, gson, type, annotation);
    }
}
