package org.alvilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CaseConverterTest {

    @Test
    public void lowersAsciiLettersOnly() {
        assertEquals("abc-xyz Ä é 09", CaseConverter.toLowerCase("AbC-XyZ Ä é 09"));
    }

    @Test
    public void returnsSameInstanceWhenNothingChanges() {
        String s = "already lower ä";
        assertSame(s, CaseConverter.toLowerCase(s));
    }
}
