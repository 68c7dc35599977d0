// Stand-in for Modern UI's AttributeSet: XML attributes a view may be built with (always null here).
package icyllis.modernui.util;

public interface AttributeSet {
}
