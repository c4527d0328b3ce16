package core;

/**
 * How client addresses are let in: those of a stored list, and those the user allows when asked.
 */
public enum WhitelistMode {
    PREDEFINED,
    ASK_AT_RUNTIME
}
