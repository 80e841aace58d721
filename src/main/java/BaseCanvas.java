import javax.microedition.lcdui.Canvas;

/**
 * The base of the MIDlet's drawn screens. It leaves full-screen mode off, so the commands stay on
 * the soft keys.
 */
public abstract class BaseCanvas extends Canvas {
}
