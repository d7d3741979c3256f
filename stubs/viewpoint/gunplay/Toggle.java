// Stand-in for one of the camera mod's Gunplay switches.
package viewpoint.gunplay;

public class Toggle {
    public boolean value;

    public Toggle(boolean value) {
        this.value = value;
    }

    public Boolean get() {
        return value;
    }
}
