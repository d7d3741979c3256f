package vtb.effects;

import java.util.Locale;

import vtb.collision.WorldCollision;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.util.list.PZArrayList;

/**
 * resolve hit target material from vanilla surface/object properties
 *
 * - priority: explicit MaterialType property > built-in sprite name rules > default
 */
public final class ImpactMaterial {

    /**
     * ids double as indexes into NAMES (e.g. NAMES[9] is "Metal"), so values and table order must
     * change together; 1 and 2 belong to the flesh entries.
     */
    public static final int DEFAULT = 0;
    public static final int CONCRETE = 3;
    public static final int PLASTER = 4;
    public static final int STONE = 5;
    public static final int WOOD = 6;
    public static final int WOOD_SOLID = 7;
    public static final int BRICK = 8;
    public static final int METAL = 9;
    public static final int METAL_LARGE = 10;
    public static final int METAL_LIGHT = 11;
    public static final int METAL_SOLID = 12;
    public static final int GLASS = 13;
    public static final int GLASS_LIGHT = 14;
    public static final int GLASS_SOLID = 15;
    public static final int CINDERBLOCK = 16;
    public static final int PLASTIC = 17;
    public static final int CERAMIC = 18;
    public static final int RUBBER = 19;
    public static final int FABRIC = 20;
    public static final int CARPET = 21;
    public static final int DIRT = 22;
    public static final int GRASS = 23;
    public static final int GRAVEL = 24;
    public static final int SAND = 25;
    public static final int SNOW = 26;

    /** names indexed by id - Flesh (1) and Flesh_Hollow (2) are never resolved from a name */
    public static final String[] NAMES = {
            "Default", "Flesh", "Flesh_Hollow", "Concrete", "Plaster", "Stone", "Wood",
            "Wood_Solid", "Brick", "Metal", "Metal_Large", "Metal_Light", "Metal_Solid",
            "Glass", "Glass_Light", "Glass_Solid", "Cinderblock", "Plastic", "Ceramic",
            "Rubber", "Fabric", "Carpet", "Dirt", "Grass", "Gravel", "Sand", "Snow"};

    /** families used by the hole shader, each keys one distinct shape grammar */
    public static final int F_MASONRY = 0;
    public static final int F_WOOD = 1;
    public static final int F_METAL = 2;
    public static final int F_EARTH = 3;
    public static final int F_SOFT = 4;
    public static final int F_GLASS = 5;
    public static final int F_CERAMIC = 6;

    /**
     * maps a material id to the hole shader family, which the shader reads from vCol.x; F_SOFT and
     * F_GLASS have no branch of their own there and draw the small clean hole.
     */
    public static int family(int materialId) {
        switch (materialId) {
            case CONCRETE:
            case PLASTER:
            case STONE:
            case BRICK:
            case CINDERBLOCK:
                return F_MASONRY;
            case WOOD:
            case WOOD_SOLID:
                return F_WOOD;
            case METAL:
            case METAL_LARGE:
            case METAL_LIGHT:
            case METAL_SOLID:
                return F_METAL;
            case GLASS:
            case GLASS_LIGHT:
            case GLASS_SOLID:
                return F_GLASS;
            case CERAMIC:
                return F_CERAMIC;
            case DIRT:
            case GRASS:
            case GRAVEL:
            case SAND:
            case SNOW:
                return F_EARTH;
            case FABRIC:
            case CARPET:
            case PLASTIC:
            case RUBBER:
                return F_SOFT;
            // DEFAULT, the flesh ids 1 and 2 and any unknown id all draw as masonry.
            default:
                return F_MASONRY;
        }
    }

    /**
     * resolve the material of the surface near a supported hull face
     *
     * - walls and low walls read the wall object of the chosen square, then structural objects of
     *   both squares, falling back to wood for a low wall and plaster for a wall
     * - floors and ceilings read the floor of the square (ceiling: the square above), falling back
     *   to plaster for a ceiling, otherwise wood above ground level and dirt at ground level
     * - a tree is solid wood
     * - furniture reads any object of the square, falling back to wood
     */
    public static int resolve(int supportKind, IsoGridSquare upper, IsoGridSquare lower,
                              int side, int offsetZ) {
        // world lookups that throw give DEFAULT rather than failing the caller.
        try {
            switch (supportKind) {
                case WorldCollision.HIT_WALL:
                case WorldCollision.HIT_LOW: {
                    // a positive side or positive offsetZ selects lower; a negative offsetZ keeps
                    // upper but still asks for the north wall.
                    IsoGridSquare square = (side > 0 || offsetZ > 0) ? lower : upper;
                    boolean northFace = offsetZ != 0;
                    if (square != null) {
                        int id = ofObject(square.getWall(northFace));
                        if (id >= 0) {
                            return id;
                        }
                    }
                    // ofSquareObjects returns -1 for a null square, so a missing chosen square
                    // falls through to the other one.
                    int id = ofSquareObjects(square, true);
                    if (id >= 0) {
                        return id;
                    }
                    // when upper and lower are both null this is null again and yields -1.
                    id = ofSquareObjects(square == upper ? lower : upper, true);
                    if (id >= 0) {
                        return id;
                    }
                    return supportKind == WorldCollision.HIT_LOW ? WOOD : PLASTER;
                }
                case WorldCollision.HIT_FLOOR:
                case WorldCollision.HIT_CEILING: {
                    IsoGridSquare floor = upper;
                    // without a cell the lookup is skipped and upper's own floor is read; a
                    // missing square above gives PLASTER.
                    if (supportKind == WorldCollision.HIT_CEILING && upper != null && upper.getCell() != null) {
                        floor = upper.getCell().getGridSquare(upper.getX(), upper.getY(), upper.getZ() + 1);
                    }
                    if (floor != null) {
                        int id = ofObject(floor.getFloor());
                        if (id >= 0) {
                            return id;
                        }
                    }
                    // A floor with no floor square, or at z 0, gives DIRT.
                    return supportKind == WorldCollision.HIT_CEILING ? PLASTER : (floor != null && floor.getZ() > 0 ? WOOD : DIRT);
                }
                case WorldCollision.HIT_TREE:
                    return WOOD_SOLID;
                case WorldCollision.HIT_FURNITURE: {
                    int id = ofSquareObjects(upper, false);
                    return id >= 0 ? id : WOOD;
                }
                default:
                    return DEFAULT;
            }
        } catch (RuntimeException e) {
            return DEFAULT;
        }
    }

    /** scan a square's objects top-down for a material, structural objects first, then the square */
    private static int ofSquareObjects(IsoGridSquare square, boolean structuralOnly) {
        if (square == null) {
            return -1;
        }
        PZArrayList<IsoObject> objects = square.getObjects();
        if (objects != null) {
            // walks from the end of the list, so later objects win over earlier ones.
            for (int i = objects.size() - 1; i >= 0; i--) {
                IsoObject object = objects.get(i);
                // the floor is left to floor and ceiling hits, so it never masks a wall or fixture.
                if (object == null || object == square.getFloor()) {
                    continue;
                }
                String sprite = object.getSpriteName();
                // this filter matches the raw sprite name and is case-sensitive, unlike
                // fromSpriteName; a null sprite is skipped.
                if (structuralOnly && !(sprite != null && (sprite.contains("wall") || sprite.contains("door")
                        || sprite.contains("fenc") || sprite.contains("garage") || sprite.contains("window")))) {
                    continue;
                }
                int id = ofObject(object);
                if (id >= 0) {
                    return id;
                }
            }
        }
        // the square's own MaterialType is only used when no object gave a material.
        PropertyContainer props = square.getProperties();
        return props == null ? -1 : byName(props.get("MaterialType"));
    }

    private static int ofObject(IsoObject object) {
        if (object == null) {
            return -1;
        }
        PropertyContainer props = object.getProperties();
        // an explicit MaterialType wins over the sprite name rules.
        int id = props == null ? -1 : byName(props.get("MaterialType"));
        if (id >= 0) {
            return id;
        }
        return fromSpriteName(object.getSpriteName());
    }

    /** resolve a material name against the table, -1 for unknown names */
    static int byName(String name) {
        if (name == null || name.isBlank()) {
            return -1;
        }
        String wanted = name.trim();
        for (int i = 0; i < NAMES.length; i++) {
            // trimmed and case-insensitive, e.g. " metal_light " gives 11.
            if (NAMES[i].equalsIgnoreCase(wanted)) {
                // flesh names give -1, so the caller falls through to the sprite name rules.
                return (i == 1 || i == 2) ? -1 : i;
            }
        }
        return -1;
    }

    /**
     * classify built-in map surfaces from sprite names, -1 when no rule matches
     */
    public static int fromSpriteName(String sprite) {
        if (sprite == null || sprite.isEmpty()) {
            return -1;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so "I" always becomes
        // "i".
        String s = sprite.toLowerCase(Locale.ROOT);

        // rules run in order and the first match wins; reordering changes results.
        if (s.contains("snow")) return SNOW;
        // these sheet names contain "sand", so they are checked before the SAND rule; non-floor
        // tilesandwood sprites give -1.
        if (s.contains("tilesandwood")) return s.contains("floor") ? WOOD : -1;
        if (s.contains("tilesandstone")) return STONE;
        if (s.contains("sand") || s.contains("beach")) return SAND;
        if (s.contains("gravel")) return GRAVEL;
        if (s.contains("carpet") || s.contains("rug")) return CARPET;
        if (s.contains("glass")) return GLASS;
        if (s.contains("brick")) return BRICK;
        if (s.contains("cinder")) return CINDERBLOCK;
        // roads and concrete paved surfaces
        if (s.contains("street") || s.contains("road") || s.contains("asphalt")
                || s.contains("sidewalk") || s.contains("parking") || s.contains("concrete")) {
            return CONCRETE;
        }
        // trees: bark and logs through the wood grammar
        if (s.contains("trees") || s.contains("tree_") || s.startsWith("log") || s.contains("_log")) {
            return WOOD_SOLID;
        }
        if (s.contains("metal") || s.contains("chainlink") || s.contains("industry")
                || s.contains("industrial") || s.contains("garage") || s.contains("container")
                || s.contains("appliances")) {
            return METAL;
        }
        if (s.contains("wood") || s.contains("plank") || s.contains("barricade")) return WOOD;
        // only reached when no earlier material word matched, so "tilesandwood" floors stay WOOD.
        if (s.contains("tile") && s.contains("floor")) return CERAMIC;
        if (s.contains("stone") || s.contains("rock")) return STONE;
        if (s.contains("blends_natural") || s.contains("natural") || s.contains("dirt") || s.contains("farm")) {
            return DIRT;
        }
        if (s.contains("grass") || s.contains("vegetation")) return GRASS;
        // wall sheet fallbacks come last, so "walls_interior_brick" is already BRICK.
        if (s.contains("walls_interior")) return PLASTER;
        if (s.contains("walls_exterior")) return WOOD;
        if (s.startsWith("floors_interior")) return WOOD;
        return -1;
    }

    private ImpactMaterial() {
    }
}
