// Stand-in for the game's surface materials, named like vtb.effects.ImpactMaterial.NAMES.
package zombie.iso.enums;

public enum MaterialType {
    Default, Flesh, Flesh_Hollow, Concrete, Plaster, Stone, Wood, Wood_Solid, Brick, Metal, Metal_Large,
    Metal_Light, Metal_Solid, Glass, Glass_Light, Glass_Solid, Cinderblock, Plastic, Ceramic, Rubber, Fabric,
    Carpet, Dirt, Grass, Gravel, Sand, Snow
}
