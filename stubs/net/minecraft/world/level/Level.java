// Stand-in for Minecraft's net.minecraft.world.level.Level: flat ground at y 63, placed blocks, entities and ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    private static final int GROUND_TOP_Y = 63;
    private static final double CLIP_STEP = 0.05D;

    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<BlockPos> blocks = new HashSet<>();
    private final Map<BlockPos, Integer> columnTops = new HashMap<>();
    private long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void setBlock(BlockPos pos) {
        blocks.add(pos);
        columnTops.merge(new BlockPos(pos.x(), 0, pos.z()), pos.y(), Math::max);
    }

    private boolean isSolid(BlockPos pos) {
        return pos.y() <= GROUND_TOP_Y || blocks.contains(pos);
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        // The heightmap type is ignored; every type gives the top solid block plus one.
        int top = Math.max(GROUND_TOP_Y, columnTops.getOrDefault(new BlockPos(pos.x(), 0, pos.z()), GROUND_TOP_Y));
        return new BlockPos(pos.x(), top + 1, pos.z());
    }

    // Walks the segment in small steps and stops in the first solid block
    public HitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().m_82546_(from);
        // Samples points 0.05 apart, so thin corners can be missed, and reports only a hit type
        // with no location, unlike the game's exact block-by-block trace.
        int steps = (int) Math.ceil(Math.sqrt(delta.m_82556_()) / CLIP_STEP);
        for (int step = 0; step <= steps; step++) {
            Vec3 point = from.m_82549_(delta.m_82490_(steps == 0 ? 0.0D : (double) step / steps));
            if (isSolid(BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_))) {
                return new HitResult(HitResult.Type.BLOCK);
            }
        }
        return new HitResult(HitResult.Type.MISS);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public void addFreshEntity(Entity entity) {
        // No join event is posted here, unlike the game, though removal posts the leave event.
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity));
        }
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    // Vehicles tick before their passengers, as the server does
    public void tick() {
        gameTime++;
        for (Entity entity : getAllEntities()) {
            if (entity.m_20202_() != null) {
                continue;
            }
            entity.tick();
            for (Entity passenger : entity.m_20197_()) {
                passenger.tick();
            }
        }
    }
}
