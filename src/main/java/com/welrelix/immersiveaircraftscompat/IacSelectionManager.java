/*
 * Keeps one mutable selection record per player UUID in a static map, holding a set of selected
 * recruit UUIDs and a marked circular area given by a center and a radius. getOrCreate makes a
 * record on first use, while get only looks one up and returns null for an unknown player.
 */
package com.welrelix.immersiveaircraftscompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class IacSelectionManager {
    private static final Map<UUID, SelectionContext> CONTEXTS = new HashMap<>();

    private IacSelectionManager() {
    }

    public static SelectionContext getOrCreate(UUID playerId) {
        // Repeated calls with the same UUID return the same instance, so changes made through it
        // persist.
        return CONTEXTS.computeIfAbsent(playerId, ignored -> new SelectionContext());
    }

    public static SelectionContext get(UUID playerId) {
        return CONTEXTS.get(playerId);
    }

    public static final class SelectionContext {
        private Set<UUID> selectedRecruitIds = new HashSet<>();
        private Vec3 markedCenter;
        /**
         * The center starts null and the radius stays 32 until setMarkedArea replaces both
         * together.
         */
        private double markedRadius = 32.0D;

        public Set<UUID> getSelectedRecruitIds() {
            return selectedRecruitIds;
        }

        public void setSelectedRecruitIds(Set<UUID> selectedRecruitIds) {
            this.selectedRecruitIds = selectedRecruitIds;
        }

        public Vec3 getMarkedCenter() {
            return markedCenter;
        }

        public double getMarkedRadius() {
            return markedRadius;
        }

        public void setMarkedArea(Vec3 center, double radius) {
            this.markedCenter = center;
            this.markedRadius = radius;
        }
    }
}
