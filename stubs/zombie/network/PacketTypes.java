// Stand-in for the game's packet types.
package zombie.network;

public final class PacketTypes {
    public enum PacketType { PlaySound, PlayerHit }

    private PacketTypes() {
    }
}
