package com.a.a.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

/**
 * Builds an adapter only for types whose raw class carries the JsonAdapter annotation,
 * instantiating the annotation's value class through the ConstructorConstructor held in a.
 */
public final class d implements TypeAdapterFactory {
    private final ConstructorConstructor a;

    public d(ConstructorConstructor constructorConstructor) {
        this.a = constructorConstructor;
    }

    static TypeAdapter<?> a(ConstructorConstructor constructorConstructor, Gson gson, TypeToken<?> type, JsonAdapter annotation) {
        TypeAdapter<?> typeAdapter;
        Class<?> value = annotation.value();
        // TypeAdapter is tested before TypeAdapterFactory, so a value class assignable to both is used directly as TypeAdapter.
        if (TypeAdapter.class.isAssignableFrom(value)) {
            typeAdapter = (TypeAdapter) constructorConstructor.get(TypeToken.get(value)).construct();
        } else if (TypeAdapterFactory.class.isAssignableFrom(value)) {
            typeAdapter = ((TypeAdapterFactory) constructorConstructor.get(TypeToken.get(value)).construct()).create(gson, type);
        } else {
            throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter or TypeAdapterFactory reference.");
        }
        return (typeAdapter != null) ? typeAdapter.nullSafe() : null;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        JsonAdapter annotation = type.getRawType().getAnnotation(JsonAdapter.class);
        // Types without the annotation yield null rather than an exception.
        if (annotation == null) {
            return null;
        }
        return (TypeAdapter<T>) a(this.a, gson, type, annotation);
    }
}
