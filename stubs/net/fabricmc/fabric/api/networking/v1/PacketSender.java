// Stand-in for the Fabric API's PacketSender, which the mod only receives.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
