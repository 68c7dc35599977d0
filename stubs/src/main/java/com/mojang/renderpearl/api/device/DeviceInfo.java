// Stand-in for renderpearl's device description: backend name and limits.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String backendName, Limits limits) {
    public record Limits(int maxTextureSize) {
    }
}
