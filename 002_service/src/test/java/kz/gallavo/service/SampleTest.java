package kz.gallavo.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SampleTest
{
    @Test
    void sampleSignsAndChecksOnTheCurve()
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            Sample.main(new String[0]);
        }
        finally
        {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text.contains("result 0: true"), text);
        assertTrue(text.contains("result 5: true"), text);
        assertTrue(text.contains("B: 00a6"), text);
    }

    @Test
    void utilConversions()
    {
        byte[] bytes = UtilCM.hex2array("0a12ff80");
        assertEquals("0A12FF80", UtilCM.array2hex(bytes));
        assertEquals(0x0a12ff80, UtilCM.byteToInt(bytes, 0, 1));
        assertArrayEquals(bytes, UtilCM.intToByte(0x80ff120a, 0));
        assertArrayEquals(new byte[] { 2, 1, 5, 4, 3 }, UtilCM.revertParts(new byte[] { 1, 2, 3, 4, 5 }, 0, 5));
        assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0xff }, UtilCM.copyByte(bytes, 2, 2, 0));
    }
}
