package app.callbacks;

/**
 * The screen that waits for a root folder chosen in a picker.
 */
public interface RootStore {
}
