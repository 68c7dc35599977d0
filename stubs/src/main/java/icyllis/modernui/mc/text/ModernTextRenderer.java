// Stand-in for Modern UI's ModernTextRenderer: its text rendering switches.
package icyllis.modernui.mc.text;

public final class ModernTextRenderer {
    public static boolean sComputeDeviceFontSize = true;
    public static boolean sAllowSDFTextIn2D = true;

    private ModernTextRenderer() {
    }
}
