// Stand-in for NeoForge's IExtensionPoint: the marker of what a mod hands its container for the
// loader or other mods to find (such as the config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {
}
