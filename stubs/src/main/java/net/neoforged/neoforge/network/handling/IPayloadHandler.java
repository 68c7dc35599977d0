// Stand-in for NeoForge's payload handler: what a side runs when a payload reaches it.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
