// Stand-in for Modern UI's DataSet: saved state handed to fragments (always null here).
package icyllis.modernui.util;

import java.util.HashMap;

public class DataSet extends HashMap<String, Object> {
}
