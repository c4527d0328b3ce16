package app.compat;

public abstract class SharedState {
    public static final AppState instance = new AppState();
}
