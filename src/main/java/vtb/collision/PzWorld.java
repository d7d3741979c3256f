package vtb.collision;

import vtb.api.ObjectHits;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.LosUtil;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoWindow;

/**
 * The concrete {@link WorldQuery} backed by the game grid.
 */
public final class PzWorld implements WorldQuery {
  /** Window sill and opening top heights. */
  public static final double WINDOW_SILL = 0.8, OPENING_TOP = 2.1;

  /**
   * Bound once; bind() must be called again after the world's cell changes.
   */
  private IsoCell cell;
  private Object lastWindow;

  public PzWorld bind() { cell = IsoWorld.instance != null ? IsoWorld.instance.getCell() : null; return this; }
  public boolean ready() { return cell != null; }

  private IsoGridSquare sq(int x, int y, int z) { return cell == null ? null : cell.getGridSquare(x, y, z); }

  @Override
  public int edge(int x, int y, int z, int dx, int dy) {
    IsoGridSquare a = sq(x, y, z), b = sq(x + dx, y + dy, z);
    if (a == null && b == null) return EDGE_CLEAR;
    // With a missing, the same edge is tested from b in the opposite direction.
    LosUtil.TestResults r = a != null ? a.testVisionAdjacent(dx, dy, 0, false, false)
        : b.testVisionAdjacent(-dx, -dy, 0, false, false);
    switch (r) {
      case ClearThroughOpenDoor: return EDGE_DOORWAY;
      case ClearThroughClosedDoor: return EDGE_SOLID;
      case ClearThroughWindow: return windowBetween(a, b);
      case Blocked: return blocked(a, b, dx, dy);
      default: break;
    }
    if (a != null && b != null) {
      if (a.getWindowFrameTo(b) != null) return EDGE_FRAME;
      if (a.isHoppableTo(b)) return EDGE_LOW;
    }
    return EDGE_CLEAR;
  }

  private int windowBetween(IsoGridSquare a, IsoGridSquare b) {
    IsoWindow win = a != null && b != null ? a.getWindowTo(b) : null;
    // Destroyed or smashed glass counts as an empty frame and does not update lastWindow.
    if (win == null || win.isDestroyed() || win.isSmashed()) return EDGE_FRAME;
    // Kept so the caller can fetch the window just crossed through lastWindow().
    lastWindow = win;
    return EDGE_WINDOW;
  }

  /**
   * Resolves what a Blocked vision test means for a ray: walls, doors, barricaded windows
   * and thumpable windows block, windows and frames are reported as such, and a block that
   * comes from solid or sight-blocking tiles is left open here for the cell test.
   */
  private int blocked(IsoGridSquare a, IsoGridSquare b, int dx, int dy) {
    // Checked before the null test so a wall is found even when one neighbour is missing.
    if (wallOnEdge(a, b, dx, dy)) return EDGE_SOLID;
    if (a == null || b == null) return EDGE_SOLID;
    if (a.getDoorTo(b) != null) return EDGE_SOLID;
    IsoWindow win = a.getWindowTo(b);
    if (win != null) return win.isBarricaded() ? EDGE_SOLID : windowBetween(a, b);
    if (a.getWindowFrameTo(b) != null) return EDGE_FRAME;
    if (a.getWindowThumpableTo(b) != null) return EDGE_SOLID;
    // Solid or sight-blocking tiles give EDGE_CLEAR here, leaving them to cell().
    return (a.getProperties().has(IsoFlagType.solid) || a.getProperties().has(IsoFlagType.blocksight)
        || b.getProperties().has(IsoFlagType.solid) || b.getProperties().has(IsoFlagType.blocksight))
        ? EDGE_CLEAR : EDGE_SOLID;
  }

  /**
   * True when the edge carries a collide flag that is neither transparent nor a doorway.
   */
  private static boolean wallOnEdge(IsoGridSquare a, IsoGridSquare b, int dx, int dy) {
    // West and north walls are flagged on the square east of or south of the edge, so the square
    // to check depends on the step's sign.
    if (dx < 0) return wall(a, IsoFlagType.collideW, IsoFlagType.transparentW, IsoFlagType.doorW);
    if (dx > 0) return wall(b, IsoFlagType.collideW, IsoFlagType.transparentW, IsoFlagType.doorW);
    if (dy < 0) return wall(a, IsoFlagType.collideN, IsoFlagType.transparentN, IsoFlagType.doorN);
    return wall(b, IsoFlagType.collideN, IsoFlagType.transparentN, IsoFlagType.doorN);
  }

  private static boolean wall(IsoGridSquare sq, IsoFlagType collide, IsoFlagType glass, IsoFlagType door) {
    if (sq == null) return false;
    PropertyContainer p = sq.getProperties();
    return p.has(collide) && !p.has(glass) && !p.has(door);
  }

  @Override
  public Object lastWindow() { return lastWindow; }

  @Override
  public boolean solidFloor(int x, int y, int z) {
    IsoGridSquare s = sq(x, y, z);
    // Outside loaded squares, only ground level and below count as floor.
    if (s == null) return z <= 0;
    return s.TreatAsSolidFloor();
  }

  @Override
  public int cell(int x, int y, int z) {
    IsoGridSquare s = sq(x, y, z);
    if (s == null) return CELL_EMPTY;
    if (s.getTree() != null) return CELL_TREE;
    // Solid tiles covered by object hits are left to that test.
    if ((s.isSolid() || s.isSolidTrans()) && ObjectHits.covers(x, y, z)) return CELL_EMPTY;
    if (s.isSolid()) return CELL_SOLID;
    if (s.isSolidTrans()) {
      if (s.getProperties().has(IsoFlagType.blocksight)) return CELL_SOLID;
      if (!s.isAdjacentToWindow() && !s.isAdjacentToHoppable()) return CELL_LOW_SOLID;
    }
    return CELL_EMPTY;
  }

  @Override
  public boolean exists(int x, int y, int z) { return sq(x, y, z) != null; }

  /** Cell lookup for other collision queries. */
  public IsoGridSquare square(int x, int y, int z) { return sq(x, y, z); }
  public IsoCell isoCell() { return cell; }
}
