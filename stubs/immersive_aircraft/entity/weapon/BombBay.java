// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.weapon.BombBay: drops bombs.
package immersive_aircraft.entity.weapon;

public class BombBay extends Weapon {
}
