// Stand-in for the camera mod's far-terrain relief (viewpoint.far.Relief): the lift of the drawn scene
// at a point, here one plain height for the whole scene; current() is null when relief is off.
package viewpoint.far;

public class Relief {
    public static Relief active;
    public double height;

    public static Relief current() {
        return active;
    }

    public Double scene(double forward, double side) {
        return height;
    }
}
