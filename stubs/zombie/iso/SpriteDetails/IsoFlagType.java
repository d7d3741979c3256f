// Stand-in for the game's tile flags (zombie.iso.SpriteDetails.IsoFlagType).
package zombie.iso.SpriteDetails;

public enum IsoFlagType {
    solid, solidtrans, blocksight, collideW, collideN, transparentW, transparentN, doorW, doorN
}
