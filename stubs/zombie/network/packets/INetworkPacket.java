// Stand-in for the game's packet sending: keeps what was sent.
package zombie.network.packets;

import java.util.ArrayList;
import java.util.List;

import zombie.network.PacketTypes;

public interface INetworkPacket {
    List<Object[]> sent = new ArrayList<>();

    static void send(PacketTypes.PacketType type, Object... values) {
        Object[] packet = new Object[values.length + 1];
        packet[0] = type;
        System.arraycopy(values, 0, packet, 1, values.length);
        sent.add(packet);
    }
}
