// Replacement for the Recruits mod's com.talhanation.recruits.RecruitEvent: events about a recruit.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class RecruitEvent extends Event {
    private final AbstractRecruitEntity recruit;

    public RecruitEvent(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    public AbstractRecruitEntity getRecruit() {
        return recruit;
    }

    // Posted before a player promotes a recruit to a new profession; canceling it stops the promotion
    public static class Promoted extends RecruitEvent {
        private final int newProfession;
        private final ServerPlayer promotingPlayer;

        public Promoted(AbstractRecruitEntity recruit, int newProfession, ServerPlayer promotingPlayer) {
            super(recruit);
            this.newProfession = newProfession;
            this.promotingPlayer = promotingPlayer;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public int getNewProfession() {
            return newProfession;
        }

        public ServerPlayer getPromotingPlayer() {
            return promotingPlayer;
        }
    }
}
