// Stand-in for Modern UI's ResourceId: names a resource (a style attribute here).
package icyllis.modernui.resources;

public record ResourceId(String namespace, String type, String entry) {
}
