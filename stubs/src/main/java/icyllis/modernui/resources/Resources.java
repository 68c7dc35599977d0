// Stand-in for Modern UI's Resources: the display metrics views are sized by.
package icyllis.modernui.resources;

/**
 * Empty here, while Modern UI's Resources supplies display metrics.
 */
public class Resources {
}
