package info.ellefen.javaasanatimer;

/**
 * What the activity does once the shown fragment has saved or dropped its changes.
 */
public interface ActivityCallback {
    void proceed();
}
