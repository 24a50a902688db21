/*
 * Immutable pair of values: both fields are final and set once in the constructor.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

/**
 * Posted on EventBus by NetworkChangeReceiver: a NetworkUtil type and its description.
 */
public class NetworkChangeEvent {
    public final int type;
    public final String status;

    public NetworkChangeEvent(int type, String status) {
        this.type = type;
        this.status = status;
    }
}
