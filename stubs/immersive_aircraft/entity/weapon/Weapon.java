// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.weapon.Weapon: a plain gun that counts its shots.
package immersive_aircraft.entity.weapon;

import org.joml.Vector3f;

public class Weapon {
    private int shots;
    private Vector3f lastDirection;

    public void fire(Vector3f direction) {
        shots++;
        lastDirection = new Vector3f(direction);
    }

    public int getShots() {
        return shots;
    }

    public Vector3f getLastDirection() {
        return lastDirection;
    }
}
