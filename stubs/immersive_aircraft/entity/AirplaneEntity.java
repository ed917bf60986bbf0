// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.AirplaneEntity: the biplane, pushed along its nose.
package immersive_aircraft.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class AirplaneEntity extends EngineVehicle {
    public AirplaneEntity(Level level) {
        super(level, 3.0F, 1.5F);
    }

    @Override
    protected Vec3 thrust(float power) {
        Vector3f forward = getForwardDirection();
        return new Vec3(forward.x, forward.y, forward.z).m_82490_(power * THRUST);
    }
}
