package app.brarofen;

/**
 * A page of the load manager tab screens that can rebuild its content from the current state.
 */
public interface Refreshable {
    void refresh();
}
