/*
 * The type and data of one received packet, as handed to a PushListener's onPayload.
 */
package push;

/** A packet received on the push connection. */
public class PushPayload {
    public int type;
    public byte[] data;
}
