/*
 * A static, process-wide field that stays null until assigned, so messages can be sent only after
 * that.
 */
package app.os;

/**
 * The handler on the main looper that the game sends its messages to; the activity sets it.
 */
public class Handler {
    public static android.os.Handler mainHandler;
}
