package com.a.a.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;

public class dTest {

    public static class UpperAdapter extends TypeAdapter<Tagged> {
        @Override
        public void write(JsonWriter out, Tagged value) throws IOException {
            out.value(value.name.toUpperCase());
        }

        @Override
        public Tagged read(JsonReader in) throws IOException {
            Tagged t = new Tagged();
            t.name = in.nextString().toLowerCase();
            return t;
        }
    }

    @JsonAdapter(UpperAdapter.class)
    public static class Tagged {
        String name;
    }

    public static class Plain {
        String name;
    }

    private static d factory() {
        return new d(new ConstructorConstructor(Collections.emptyMap(), true, Collections.emptyList()));
    }

    @Test
    public void gsonBuiltWithFactoryHonoursJsonAdapter() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(factory()).create();
        Tagged t = new Tagged();
        t.name = "card";
        assertEquals("\"CARD\"", gson.toJson(t));
        assertEquals("wallet", gson.fromJson("\"WALLET\"", Tagged.class).name);
        assertEquals("null", gson.toJson(null, Tagged.class));
    }

    @Test
    public void typeWithoutAnnotationGivesNull() {
        assertNull(factory().create(new Gson(), TypeToken.get(Plain.class)));
    }
}
