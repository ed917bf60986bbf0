// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.InventoryVehicleEntity: a vehicle with weapon slots.
package immersive_aircraft.entity;

import immersive_aircraft.entity.weapon.Weapon;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public abstract class InventoryVehicleEntity extends VehicleEntity {
    private final Map<Integer, List<Weapon>> weapons = new TreeMap<>();

    protected InventoryVehicleEntity(Level level, float width, float height) {
        super(level, width, height);
    }

    public Map<Integer, List<Weapon>> getWeapons() {
        return weapons;
    }

    public void fireWeapon(int slot, int index, Vector3f direction) {
        weapons.get(slot).get(index).fire(direction);
    }
}
