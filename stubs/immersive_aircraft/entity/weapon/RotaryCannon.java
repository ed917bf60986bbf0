// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.weapon.RotaryCannon: a fast-firing cannon.
package immersive_aircraft.entity.weapon;

public class RotaryCannon extends Weapon {
}
