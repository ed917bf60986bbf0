// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.VehicleEntity: a vehicle steered by its inputs.
package immersive_aircraft.entity;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public abstract class VehicleEntity extends Entity {
    private final Vector3f inputs = new Vector3f();

    protected VehicleEntity(Level level, float width, float height) {
        super(level, width, height);
    }

    // x: turn or strafe, y: climb, z: pitch for an airplane, forward for a rotorcraft
    public void setInputs(float x, float y, float z) {
        inputs.set(x, y, z);
    }

    public Vector3f getInputs() {
        return new Vector3f(inputs);
    }

    public Vector3f getForwardDirection() {
        Vec3 look = m_20154_();
        return new Vector3f((float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_);
    }

    public Vector3f getRightDirection() {
        double yaw = Math.toRadians(m_146908_());
        return new Vector3f((float) -Math.cos(yaw), 0.0F, (float) -Math.sin(yaw));
    }

    @Override
    public LivingEntity m_6688_() {
        List<Entity> passengers = m_20197_();
        return !passengers.isEmpty() && passengers.get(0) instanceof LivingEntity pilot ? pilot : null;
    }
}
