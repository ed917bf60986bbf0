// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in a level that moves each tick.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;

    public int f_19797_;

    private final Level level;
    private final int id = nextId++;
    private final UUID uuid = UUID.randomUUID();
    private final RandomSource random = new RandomSource(id);
    private final CompoundTag persistentData = new CompoundTag();
    private final float width;
    private final float height;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private float yBodyRot;
    private boolean onGround;
    private boolean removed;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public Level m_9236_() {
        return level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public int m_19879_() {
        return id;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        // Ground contact is recomputed on every teleport here, against the column height; the game
        // updates it only through movement.
        onGround = y <= groundY(position);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 movement) {
        deltaMovement = movement;
    }

    public AABB m_20191_() {
        double half = width / 2.0D;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + height, position.f_82481_ + half);
    }

    public float m_20206_() {
        return height;
    }

    public Vec3 m_146892_() {
        return position.m_82520_(0.0D, height * 0.85D, 0.0D);
    }

    public Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yaw) {
        yRot = yaw;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float pitch) {
        xRot = pitch;
    }

    public void m_5616_(float yaw) {
        yHeadRot = yaw;
    }

    public void m_5618_(float yaw) {
        yBodyRot = yaw;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public void startRiding(Entity newVehicle) {
        // Mounts without any check and leaves the rider in an earlier vehicle's passenger list;
        // the game dismounts it first and can refuse the mount.
        vehicle = newVehicle;
        newVehicle.passengers.add(this);
        position = newVehicle.position;
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public float m_20270_(Entity other) {
        return (float) position.m_82554_(other.position);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean m_6084_() {
        return !removed;
    }

    // A passenger moves with its vehicle; a free entity moves by its velocity and stops on the ground
    public void tick() {
        f_19797_++;
        if (vehicle != null) {
            // A passenger takes the vehicle's position exactly, with no seat offset.
            position = vehicle.position;
            return;
        }
        // Velocity is applied unchanged, with no gravity, drag or collision other than the ground
        // under the new point.
        Vec3 next = position.m_82549_(deltaMovement);
        double ground = groundY(next);
        if (next.f_82480_ < ground) {
            next = new Vec3(next.f_82479_, ground, next.f_82481_);
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0D, deltaMovement.f_82481_);
        }
        position = next;
        onGround = next.f_82480_ <= ground;
    }

    public void discard() {
        removed = true;
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
        for (Entity passenger : m_20197_()) {
            passenger.vehicle = null;
        }
        passengers.clear();
        level.removeEntity(this);
    }

    private double groundY(Vec3 at) {
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(at.f_82479_, 0.0D, at.f_82481_)).m_123342_();
    }
}
