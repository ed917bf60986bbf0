// Replacement for the Immersive Aircraft mod's immersive_aircraft.entity.EngineVehicle: plain powered flight with fuel.
package immersive_aircraft.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class EngineVehicle extends InventoryVehicleEntity {
    protected static final double THRUST = 0.04D;
    private static final float ENGINE_STEP = 0.05F;
    private static final double DRAG = 0.96D;

    private float engineTarget;
    private float enginePower;
    private boolean fuelled;

    protected EngineVehicle(Level level, float width, float height) {
        super(level, width, height);
    }

    public void setEngineTarget(float target) {
        engineTarget = Mth.m_14036_(target, 0.0F, 1.0F);
    }

    public float getEngineTarget() {
        return engineTarget;
    }

    public float getEnginePower() {
        return enginePower;
    }

    public float getFuelUtilization() {
        return fuelled ? 1.0F : 0.0F;
    }

    public void setFuelled(boolean hasFuel) {
        fuelled = hasFuel;
    }

    // The push of one tick at this engine power
    protected abstract Vec3 thrust(float power);

    @Override
    public void tick() {
        enginePower += Mth.m_14036_(engineTarget - enginePower, -ENGINE_STEP, ENGINE_STEP);
        Vec3 movement = m_20184_();
        if (getFuelUtilization() > 0.0F) {
            movement = movement.m_82549_(thrust(enginePower));
        }
        m_20256_(movement.m_82490_(DRAG));
        super.tick();
    }
}
