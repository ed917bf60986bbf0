// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.QuadrocopterEntity: a rotorcraft that strafes, climbs and sinks.
package immersive_aircraft.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class QuadrocopterEntity extends EngineVehicle {
    public QuadrocopterEntity(Level level) {
        super(level, 1.6F, 0.8F);
    }

    @Override
    protected Vec3 thrust(float power) {
        Vector3f inputs = getInputs();
        Vector3f forward = getForwardDirection();
        Vector3f right = getRightDirection();
        Vec3 push = new Vec3(forward.x * inputs.z + right.x * inputs.x, inputs.y, forward.z * inputs.z + right.z * inputs.x);
        return push.m_82490_(power * THRUST);
    }
}
