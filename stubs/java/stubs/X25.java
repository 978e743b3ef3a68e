/*
 * CRC-16/X-25 (reflected polynomial 0x8408, start 0xFFFF, complemented at the end): the checksum
 * of the talritix auth server's packets and of the payment service's inputDataCrc. Shared by those
 * two stand-ins.
 */
package stubs;

public final class X25 {

    private X25() {
    }

    public static int crc(byte[] data, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
