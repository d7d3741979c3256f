// Stand-in for the game's network player AI: holds the id of the player's current shot.
package zombie.characters;

public class NetworkPlayerAI extends NetworkCharacterAI {
    private byte shotId;

    /** A new shot: the next id. */
    public void onShot() {
        shotId++;
    }

    public byte getShotID() { return shotId; }
    public void setShotID(byte id) { shotId = id; }
}
